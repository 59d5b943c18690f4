/*
 * A RelativeLayout that shows the detail list of one download task and builds and handles that
 * task's options menu. Row data comes from the shared TaskDetailModel singleton: onFinishInflate
 * registers three listeners for "detailUpdated", "transferUpdated" and "fileUpdated", and each one
 * calls bind with 0, 1 or 2 to add the general, transfer or file section to one adapter. Only case
 * 0 clears the adapter, so cases 1 and 2 add their section after the rows already listed.
 * createOptionsMenu stores the task that selectOptionsItem later reads. destroy must be called to
 * unregister the listeners from the singleton.
 */
package com.zalvono.DSdownload.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.adapters.TaskDetail;
import com.zalvono.DSdownload.adapters.TaskDetailListAdapter;
import com.zalvono.DSdownload.events.Event;
import com.zalvono.DSdownload.events.EventListener;
import com.zalvono.DSdownload.models.FileModel;
import com.zalvono.DSdownload.models.TaskDetailModel;
import com.zalvono.DSdownload.models.TaskModel;
import com.zalvono.DSdownload.utils.Triple;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.widgets.CustomAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TaskDetailView extends RelativeLayout {

    private static final String TAG = "TaskDetailView";

    /**
     * Kept from the constructor for string lookups; handleError casts it to Activity, so the view
     * has to be inflated with an Activity context.
     */
    private Context mContext;
    /**
     * Set only by createOptionsMenu; the change-destination case of selectOptionsItem reads it to
     * tell eMule tasks apart.
     */
    private TaskModel mTaskModel;
    /**
     * The last error dialog shown; handleError checks it so a second error does not open another
     * dialog on top of a visible one.
     */
    private CustomAlertDialog mAlertDialog;

    /**
     * Receives every user action from the menu and dialogs; it is called without a null check, so
     * it has to be set before any of those actions can happen.
     */
    private ViewListener viewListener;
    /**
     * Passes the same listener on to the adapter, so actions from the rows and from the menu reach
     * one handler.
     */
    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
        if (mDetailAdapter != null) {
            mDetailAdapter.setViewListener(viewListener);
        }
    }

    /**
     * Two-argument constructor used for XML inflation; the list and adapter are built here, before
     * onFinishInflate attaches the adapter to the ListView.
     */
    public TaskDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        mDetailList = new ArrayList<>();
        mDetailAdapter = new TaskDetailListAdapter(context, mDetailList);
    }

    /**
     * Backing list shared with mDetailAdapter; rows are changed through the adapter, not through
     * this list.
     */
    private List<TaskDetail> mDetailList;
    private TaskDetailListAdapter mDetailAdapter;
    /**
     * The view fields below stay null until onFinishInflate runs, which is why bind and
     * setLoadingProgress check them.
     */
    private ImageView mBackground;
    private ListView mDetailListView;
    private RelativeLayout mLoadingProgress;

    /**
     * Removes the three listeners added in onFinishInflate; the model is a shared singleton, so
     * without this call it keeps this view referenced and keeps calling bind on it.
     */
    public void destroy() {
        model.removeListener("detailUpdated", detailListener);
        model.removeListener("transferUpdated", transferListener);
        model.removeListener("fileUpdated", fileListener);
    }

    /**
     * A general-info update clears all rows and rebuilds the general section.
     */
    public EventListener detailListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            bind(0);
        }
    };

    /**
     * A transfer update adds the transfer section below the rows already listed.
     */
    public EventListener transferListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            bind(1);
        }
    };

    /**
     * A file update adds the one-row file summary below the rows already listed.
     */
    public EventListener fileListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            bind(2);
        }
    };

    /**
     * Shared instance that holds the latest general, transfer and file data and fires the events
     * these listeners handle.
     */
    private TaskDetailModel model = TaskDetailModel.getInstance();

    /**
     * type 0 rebuilds from scratch, 1 and 2 append; any other value changes no rows but still
     * refreshes the background and list visibility and notifies the adapter.
     */
    private void bind(int type) {
        switch (type) {
            case 0: {
                // Clears every row, including transfer and file rows added by earlier calls, so
                // the general section always ends up first.
                mDetailAdapter.clear();

                List<TaskDetailModel.GeneralInfoPair> generalList = model.getGeneralList();
                // A null or empty list adds nothing, not even the section header.
                if (generalList != null) {
                    if (generalList.size() != 0) {
                        mDetailAdapter.addHeader(mContext.getString(R.string.str_task_detail_general));
                        for (TaskDetailModel.GeneralInfoPair item : generalList) {
                            // item.second is an Object whose real type depends on the key; every
                            // general key here expects a String.
                            switch (item.first) {
                                case GENERAL_FILE_NAME:
                                    mDetailAdapter.add(new TaskDetail(mContext.getString(R.string.str_download_file_name), (String) item.second));
                                    break;
                                case GENERAL_DOWNLOAD_FOLDER:
                                    // Tagged as the destination row so selectOptionsItem can find
                                    // this value again when the user changes the destination.
                                    mDetailAdapter.add(new TaskDetail(mContext.getString(R.string.str_destination_folder), (String) item.second, Common.TasKDetailType.TASK_DETAIL_DESTINATION));
                                    break;
                                case GENERAL_URL:
                                    mDetailAdapter.add(new TaskDetail(mContext.getString(R.string.str_url), (String) item.second));
                                    break;
                                case GENERAL_ED2K_LINK:
                                    mDetailAdapter.add(new TaskDetail(mContext.getString(R.string.str_ed2k_link), (String) item.second));
                                    break;
                                case GENERAL_PRIORITY: {
                                    // The raw priority string is mapped to a string resource, so
                                    // the row shows localized text instead of the server value.
                                    int resId = Utils.getPriorityStringResId((String) item.second);
                                    String priorityString = mContext.getString(resId);
                                    mDetailAdapter.add(new TaskDetail(mContext.getString(R.string.str_title_dl_priority), priorityString));
                                    break;
                                }
                                case GENERAL_CREATE_TIME: {
                                    // A value that does not parse as a number leaves 0, so a
                                    // malformed time such as "abc" is formatted as time 0 instead
                                    // of throwing.
                                    long createTime = 0;
                                    try {
                                        createTime = Long.parseLong((String) item.second);
                                    } catch (NumberFormatException e) {
                                        /* use this default */
                                    }
                                    mDetailAdapter.add(new TaskDetail(mContext.getString(R.string.str_create_time), Utils.getDateTimeString(createTime)));
                                    break;
                                }
                                case GENERAL_USER_NAME:
                                    mDetailAdapter.add(new TaskDetail(mContext.getString(R.string.str_download_auth_user), (String) item.second));
                                    break;
                                case GENERAL_SIZE: {
                                    // As with the create time, an unparsable size falls back to 0
                                    // bytes before formatting.
                                    long fileSize = 0;
                                    try {
                                        fileSize = Long.parseLong((String) item.second);
                                    } catch (NumberFormatException e) {
                                        /* use this default */
                                    }
                                    mDetailAdapter.add(new TaskDetail(mContext.getString(R.string.str_file_size), Utils.byteCountToDisplaySize(fileSize)));
                                    break;
                                }
                                // Keys without a case here are skipped, so they add no row.
                                default:
                                    break;
                            }
                        }
                    }
                }
                break;
            }
            case 1: {
                List<TaskDetailModel.TransferInfoPair> transferList = model.getTransferList();
                if (transferList != null) {
                    if (transferList.size() != 0) {
                        mDetailAdapter.addHeader(mContext.getString(R.string.str_task_detail_transfer));
                        for (TaskDetailModel.TransferInfoPair item : transferList) {
                            switch (item.first) {
                                case TRANSFER_STATUS: {
                                    // The status pair holds the status code plus an extra value; a
                                    // String extra is passed on as added text, and for the
                                    // extracting status the extra is read as an Integer
                                    // percentage.
                                    Pair<Common.TaskStatus, Object> pair = (Pair<Common.TaskStatus, Object>) item.second;
                                    Common.TaskStatus status = pair.first;
                                    String addtiveText = null;
                                    if(pair.second instanceof String) {
                                        addtiveText = (String) pair.second;
                                    }
                                    Pair<Integer, Integer> res = Utils.getStatusResId(status, addtiveText);
                                    String statusString = mContext.getString(res.first);
                                    int statusColorResId = res.second;
                                    // The extracting status needs pair.second to be an Integer;
                                    // for example a value of 42 gives "<status text> (42%)", and
                                    // Locale.ENGLISH keeps the digits ASCII.
                                    if (status == Common.TaskStatus.TASK_STATUS_EXTRACTING) {
                                        int extractingProgress = (Integer) pair.second;
                                        statusString = String.format(Locale.ENGLISH, "%s (%d%%)", statusString, extractingProgress);
                                    }
                                    mDetailAdapter.add(new TaskDetail(mContext.getString(R.string.str_status), statusString, statusColorResId));
                                    break;
                                }
                                // Both numbers arrive as strings; if either parse fails, the catch
                                // sets offset to 0 and total stays 0, so the helper gets 0 and 0.
                                case TRANSFER_PROGRESS: {
                                    Pair<String, String> pair = (Pair<String, String>) item.second;
                                    long offset = 0;
                                    long total = 0;
                                    try {
                                        offset = Long.parseLong(pair.first);
                                        total = Long.parseLong(pair.second);
                                    } catch (NumberFormatException e) {
                                        offset = 0;
                                    }
                                    String p = Utils.getProgressString(offset, total);
                                    // A null from getProgressString is shown as the localized "not
                                    // available" text.
                                    if (p == null) {
                                        p = mContext.getString(R.string.str_download_status_not_available);
                                    }
                                    mDetailAdapter.add(new TaskDetail(mContext.getString(R.string.str_progress), p));
                                    break;
                                }
                                // Unlike the progress row, each number is parsed on its own, so a
                                // bad total keeps a valid offset.
                                case TRANSFER_TRANSFERRED: {
                                    Pair<String, String> pair = (Pair<String, String>) item.second;
                                    long offset = 0;
                                    long total = 0;
                                    try {
                                        offset = Long.parseLong(pair.first);
                                    } catch (NumberFormatException e) {
                                        /* use this default */
                                    }
                                    try {
                                        total = Long.parseLong(pair.second);
                                    } catch (NumberFormatException e) {
                                        /* use this default */
                                    }
                                    String title;
                                    // The title depends only on offset: 0 or less uses the
                                    // completed label, more than 0 uses the transferred label; for
                                    // example offset 0 with total 500 is titled as completed.
                                    if(offset > 0) {
                                        title = mContext.getString(R.string.str_download_list_ul_dl_transfered);
                                    } else {
                                        title = mContext.getString(R.string.str_download_list_completed);
                                    }
                                    String transferred = Utils.getTransferredString(offset, total);
                                    mDetailAdapter.add(new TaskDetail(title, transferred));
                                    break;
                                }
                                case TRANSFER_SPEED: {
                                    // The speeds arrive as boxed Longs in bytes per second and are
                                    // unboxed here.
                                    Pair<Long, Long> pair = (Pair<Long, Long>) item.second;
                                    long uploadSpeed = pair.first;
                                    long downloadSpeed = pair.second;
                                    // Upload speed comes first, then download, for example "30
                                    // KB/s / 1.2 MB/s".
                                    String speedText = String.format(Locale.getDefault(), "%s/s / %s/s",
                                            Utils.byteCountToDisplaySize(uploadSpeed), Utils.byteCountToDisplaySize(downloadSpeed));
                                    mDetailAdapter.add(new TaskDetail(mContext.getString(R.string.str_download_list_ul_dlspeed), speedText));
                                    break;
                                }
                                case TRANSFER_EMULE_SOURCES: {
                                    Pair<Integer, Integer> pair = (Pair<Integer, Integer>) item.second;
                                    int sources = pair.first;
                                    int connectedSources = pair.second;
                                    // Total sources come first and connected sources go in
                                    // parentheses, for example 12 and 3 give "12 (3)".
                                    String sourcesText = String.format(Locale.ENGLISH, "%d (%d)", sources, connectedSources);
                                    mDetailAdapter.add(new TaskDetail(mContext.getString(R.string.str_title_dl_source), sourcesText));
                                    break;
                                }
                                case TRANSFER_TIME_LEFT: {
                                    // The first two values are size strings; the third is passed
                                    // on as a Long without parsing.
                                    Triple<String, String, Long> triple = (Triple<String, String, Long>) item.second;
                                    long downloadedSize;
                                    long totalSize = 0;
                                    // If either parse fails, downloadedSize is reset to 0 and
                                    // totalSize stays 0, so the helper receives 0 and 0.
                                    try {
                                        downloadedSize = Long.parseLong(triple.first);
                                        totalSize = Long.parseLong(triple.second);
                                    } catch (NumberFormatException e) {
                                        downloadedSize = 0;
                                    }
                                    String timeLeftText = Utils.getTimeLeftString(downloadedSize, totalSize, triple.third);
                                    // A null result is shown as the localized "not available"
                                    // text.
                                    if (timeLeftText == null) {
                                        timeLeftText = mContext.getString(R.string.str_download_status_not_available);
                                    }
                                    mDetailAdapter.add(new TaskDetail(mContext.getString(R.string.str_download_time_left), timeLeftText));
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                // Files are summed into one row instead of one row per file.
                List<FileModel> fileList = model.getFileList();
                if (fileList != null) {
                    if (fileList.size() != 0) {
                        mDetailAdapter.addHeader(mContext.getString(R.string.str_task_detail_files));

                        // files fully downloaded or skipped count as completed
                        int completedNum = 0;
                        // A parse failure leaves both sizes at 0, which counts as equal; for
                        // example a downloaded size of "500" with a size of "abc" resets
                        // downloadedSize to 0 while size stays 0, so that file counts as
                        // completed.
                        for (FileModel fileModel : fileList) {
                            long size = 0;
                            long downloadedSize;
                            try {
                                downloadedSize = Long.parseLong(fileModel.getSizeDownloaded());
                                size = Long.parseLong(fileModel.getSize());
                            } catch (NumberFormatException e) {
                                downloadedSize = 0;
                            }
                            if(downloadedSize == size) {
                                completedNum++;
                            } else {
                                // Compares against the skip priority's server string, ignoring
                                // case.
                                if(Common.TransferPriority.PRIORITY_SKIP.getPriority().equalsIgnoreCase(fileModel.getPriority())) {
                                    completedNum++;
                                }
                            }
                        }

                        String leftText;
                        // One file uses the singular string; otherwise the count replaces the
                        // "[__DELETE_COUNT__]" placeholder, for example 3 files put "3" into the
                        // plural text.
                        if (fileList.size() == 1) {
                            leftText = mContext.getString(R.string.total_one_file);
                        } else {
                            leftText = mContext.getString(R.string.total_multi_files).replace("[__DELETE_COUNT__]", ""+fileList.size());
                        }
                        String rightText;
                        // The completed count picks singular or plural the same way, so 0
                        // completed uses the plural string with "0".
                        if (completedNum == 1) {
                            rightText = mContext.getString(R.string.downloaded_one_file);
                        } else {
                            rightText = mContext.getString(R.string.downloaded_multi_files).replace("[__DELETE_COUNT__]", ""+completedNum);
                        }

                        // Typed as the files row so the adapter can give it its own layout.
                        mDetailAdapter.add(new TaskDetail(leftText, rightText, Common.TasKDetailType.TASK_DETAIL_FILES));
                    }
                }
                break;
            }
            default:
                break;
        }

        // Before inflation mBackground is null and visibility is left alone; after it, an empty
        // adapter shows the background image instead of the list.
        if (mBackground != null) {
            if (mDetailAdapter.isEmpty() == true) {
                mBackground.setVisibility(View.VISIBLE);
                mDetailListView.setVisibility(View.GONE);
            } else {
                mBackground.setVisibility(View.GONE);
                mDetailListView.setVisibility(View.VISIBLE);
            }
        }

        // The adapter is notified once, after all rows for this call are in place.
        mDetailAdapter.notifyDataSetChanged();
    }

    /**
     * Looks up the child views, attaches the adapter, and only then registers the model listeners,
     * so bind never runs against a ListView that has no adapter.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mBackground = (ImageView) findViewById(R.id.bg);
        mDetailListView = (ListView) findViewById(R.id.task_detail_list);
        mDetailListView.setAdapter(mDetailAdapter);

        mLoadingProgress = (RelativeLayout) findViewById(R.id.loading_progress);

        model.addListener("detailUpdated", detailListener);
        model.addListener("transferUpdated", transferListener);
        model.addListener("fileUpdated", fileListener);
    }

    /**
     * Returns early if the activity is finishing or an error dialog is already showing, so a burst
     * of errors opens one dialog.
     */
    public void handleError(final Common.ConnectionInfo connInfo, final boolean isFinish) {
        if(((Activity) mContext).isFinishing()) {
            return;
        }

        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return;
        }

        String title = mContext.getString(R.string.str_tab_title_task);
        String message = mContext.getString(connInfo.getStringResId());
        // The dialog has only a positive button; it first logs out when Utils.shouldLogout says
        // so, then also closes the screen when isFinish is set, and both can happen on one click.
        mAlertDialog = new CustomAlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Utils.shouldLogout(connInfo)) {
                            viewListener.onLogout();
                        }
                        if (isFinish) {
                            viewListener.onPopup();
                        }
                    }
                }).create();
        mAlertDialog.show();
    }

    /**
     * Does nothing before inflation; the null check on the list also covers mBackground, since
     * onFinishInflate sets both.
     */
    public void setLoadingProgress(boolean show) {
        if (mLoadingProgress == null || mDetailListView == null) {
            return;
        }

        // Showing the spinner hides the list behind the background; hiding it only removes the
        // spinner, and the next bind restores the list when rows exist.
        if(show) {
            mLoadingProgress.setVisibility(View.VISIBLE);
            mBackground.setVisibility(View.VISIBLE);
            mDetailListView.setVisibility(View.GONE);
        } else {
            mLoadingProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the manage submenu for the task's status. The item ids must match the cases in
     * selectOptionsItem.
     */
    public void createOptionsMenu(TaskModel taskModel, Menu menu, MenuInflater inflater) {
        // With a null task the existing menu is left unchanged.
        if(taskModel == null) {
            return;
        }
        // Clearing before inflating keeps repeated calls from adding the items twice.
        menu.clear();
        inflater.inflate(R.menu.menu_task_detail, menu);
        // The first item of the inflated menu has to carry the manage submenu; if it does not, the
        // method returns before storing the task.
        SubMenu manageMenu = menu.getItem(0).getSubMenu();
        if (manageMenu == null) {
            return;
        }

        // Stored for selectOptionsItem, which looks up the task type from here when editing the
        // destination.
        mTaskModel = taskModel;
        Common.TaskStatus status = taskModel.getStatusCode();

        // Resume is offered for errored or paused tasks, and for finished tasks of type "bt" so
        // they can be started again.
        if (status == Common.TaskStatus.TASK_STATUS_ERROR ||
                status == Common.TaskStatus.TASK_STATUS_PAUSED ||
                (status == Common.TaskStatus.TASK_STATUS_FINISHED && taskModel.getType().equalsIgnoreCase("bt"))
            ) {
            manageMenu.add(Menu.NONE, Common.OPTION_RESUME, Menu.NONE, R.string.str_resume);
        }

        // Pause is offered while the task is waiting, checking, seeding or downloading.
        if (status == Common.TaskStatus.TASK_STATUS_FILEHOSTING_WAITING ||
                status == Common.TaskStatus.TASK_STATUS_WAITING ||
                status == Common.TaskStatus.TASK_STATUS_HASH_CHECKING ||
                status == Common.TaskStatus.TASK_STATUS_PRE_SEEDING ||
                status == Common.TaskStatus.TASK_STATUS_SEEDING ||
                status == Common.TaskStatus.TASK_STATUS_DWONLOADING
                ) {
            manageMenu.add(Menu.NONE, Common.OPTION_PAUSE, Menu.NONE, R.string.str_pause);
        }

        if (status == Common.TaskStatus.TASK_STATUS_CAPTCHA_NEED) {
            manageMenu.add(Menu.NONE, Common.OPTION_CAPTCHA, Menu.NONE, R.string.str_enter_captcha);
        }

        // Force complete needs a partial download; for example 400 of 1000 bytes shows it, while
        // 1000 of 1000, 0 downloaded, or a size that fails to parse (totalSize reset to 0) hides
        // it, and eMule tasks never get it.
        long totalSize = 0, downloadedSize = 0;
        try {
            totalSize = Long.parseLong(taskModel.getSizeTotal());
            downloadedSize = Long.parseLong(taskModel.getSizeDownloaded());
        } catch (NumberFormatException e) {
            totalSize = 0;
        }
        if (!taskModel.getType().equalsIgnoreCase("emule")) {
            if(totalSize > 0 && downloadedSize > 0) {
                if (totalSize != downloadedSize) {
                    manageMenu.add(Menu.NONE, Common.OPTION_FORCE_COMPLETE, Menu.NONE, R.string.str_force_complete);
                }
            }
        }
        // Delete is added for every task that reaches this point.
        manageMenu.add(Menu.NONE, Common.OPTION_DELETE, Menu.NONE, R.string.str_delete);

        if (Utils.canEditDownloadDestination(mTaskModel)) {
            manageMenu.add(Menu.NONE, Common.OPTION_CHANGE_TASK_DEST, Menu.NONE, R.string.str_change_task_dest);
        }
    }

    /**
     * Returns true for every id handled here and false otherwise, so the caller can pass other
     * items on.
     */
    public boolean selectOptionsItem(final TaskModel taskModel, MenuItem item) {
        switch (item.getItemId()) {
            case Common.OPTION_CHANGE_TASK_DEST:
                // Takes the destination from the general rows already listed; if none is listed,
                // nothing is opened but the item still counts as handled.
                int count = mDetailAdapter.getCount();
                for(int i = 0; i < count; i++) {
                    TaskDetail detail = mDetailAdapter.getItem(i);
                    if (detail.getType() == Common.TasKDetailType.TASK_DETAIL_DESTINATION) {
                        boolean isEmule = mTaskModel.getType().equalsIgnoreCase("emule");
                        // make the destination an absolute path
                        String value = detail.getValue();
                        // A relative destination gets a leading slash, for example
                        // "downloads/movies" becomes "/downloads/movies".
                        if (!value.startsWith("/")) {
                            value = "/" + value;
                        }
                        viewListener.onEditDestination(isEmule, value);
                        break;
                    }
                }
                return true;
            case Common.OPTION_RESUME:
                viewListener.onResumeTask();
                return true;
            case Common.OPTION_PAUSE:
                viewListener.onPauseTask();
                return true;
            case Common.OPTION_CAPTCHA:
                viewListener.onEnterCaptcha(taskModel, taskModel.getId());
                return true;
            case Common.OPTION_FORCE_COMPLETE:
                // Asks for confirmation first; only the positive button reaches the listener.
                CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getContext())
                        .setTitle(taskModel.getTitle())
                        .setMessage(R.string.str_force_complete_confirm)
                        .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                viewListener.onFroceCompleteTask();
                            }
                        })
                        .setNegativeButton(R.string.str_no, null);
                builder.show();
                return true;
            // The title holds the confirmation question and the message holds the task title, the
            // reverse of the force-complete dialog.
            case Common.OPTION_DELETE: {
                CustomAlertDialog.Builder deleteDialog = new CustomAlertDialog.Builder(getContext())
                        .setTitle(R.string.str_remove_task_confirm)
                        .setMessage(taskModel.getTitle())
                        .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                viewListener.onDeleteTask();
                            }
                        })
                        .setNegativeButton(R.string.str_no, null);
                deleteDialog.show();
                return true;
            }
            // The action bar's home button closes the detail screen the same way the error dialog
            // does.
            case android.R.id.home:
                viewListener.onPopup();
                return true;
        }
        return false;
    }

    public void updateDownloadDest(String destShare) {

    }

    /**
     * Callbacks for the screen that hosts this view; the adapter gets the same instance through
     * setViewListener.
     */
    public interface ViewListener {
        void onLogout();
        void onPopup();
        void onOpenTaskFilesFragment();
        void onEditDestination(boolean isEmule, String shareName);
        void onCancelEditDesination();
        void onPauseTask();
        void onResumeTask();
        void onFroceCompleteTask();
        void onDeleteTask();
        void onEnterCaptcha(TaskModel taskModel, String taskId);
    }
}
