/*
 * Shows the task list screen as a custom layout that subscribes to events of the shared
 * TaskListModel and, on each one, rebuilds its own filtered list of tasks, the total download and
 * upload rates and a task count line. Which tasks appear depends on two things: the fragment found
 * under the tag "LatestLeftFragmentTag" (eMule tasks or the others) and the model's filter type,
 * which is read from and saved to the "settings" preferences. User actions from list taps, the
 * options menu and confirmation dialogs are not carried out here but passed to a ViewListener,
 * mostly with the currently shown list. Listeners are added in onFinishInflate and must be removed
 * with destroy when the view goes away.
 */
package com.zalvono.DSdownload.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.adapters.TaskListAdapter;
import com.zalvono.DSdownload.events.Event;
import com.zalvono.DSdownload.events.EventListener;
import com.zalvono.DSdownload.events.ListItemEvent;
import com.zalvono.DSdownload.fragments.EmuleListFragment;
import com.zalvono.DSdownload.fragments.TaskListFragment;
import com.zalvono.DSdownload.models.TaskListModel;
import com.zalvono.DSdownload.models.TaskModel;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.widgets.CustomAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The hosting context is cast to Activity and FragmentActivity in several methods, so this view
 * only works inside a FragmentActivity.
 */
public class TaskListView extends RelativeLayout {
    private static final String TAG = "TaskListView";
    private Context mContext;
    private RelativeLayout mLoadingProgress;
    private ListView mTasksListView;

    private TextView mTotalTasks;
    private TextView mTotalDownloadRate;
    private TextView mTotalUploadRate;

    private TaskListAdapter mTaskListAdapter;
    /**
     * Same list object the adapter was given in the constructor; bind clears and refills it in
     * place and then notifies the adapter, so assigning a new list here would leave the adapter
     * showing stale rows. It is also the list handed to the bulk actions, so those act only on the
     * tasks currently shown.
     */
    private List<TaskModel> mTaskList;
    /**
     * Shared singleton; the view reads tasks, totals and the filter type from it and subscribes to
     * its named events.
     */
    private TaskListModel model = TaskListModel.getInstance();
    private CustomAlertDialog mAlertDialog;
    /**
     * Created once in the constructor and reused: setProgressDialog only shows and hides it, and
     * destroy dismisses it.
     */
    private ProgressDialog mProgressDialog;

    private ViewListener viewListener;

    /**
     * Also forwards the listener to the adapter so row-level actions reach the same handler; the
     * click and dialog callbacks call viewListener directly, so it has to be set before the user
     * can interact.
     */
    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
        if (mTaskListAdapter != null) {
            mTaskListAdapter.setViewListener(viewListener);
        }
    }

    /**
     * Callbacks for every user action the view offers; the view holds no task logic itself and
     * only reports each request with the affected task or list.
     */
    public interface ViewListener {
        void onCleanupFinishedTasks(List<TaskModel> taskList);
        void onResumeAllTasks(List<TaskModel> taskList);
        void onPauseAllTasks(List<TaskModel> taskList);
        void onRemoveAllErrorTasks(List<TaskModel> taskList);
        void onRemoveAllTasks(List<TaskModel> taskList);
        void onNavigateTaskCreateActivity();

        void onResumeTask(TaskModel task, String taskId);
        void onPauseTask(TaskModel task, String taskId);
        void onDeleteTask(TaskModel task, String taskId);
        void onFroceCompleteTask(TaskModel task, String taskId);
        void onEnterCaptcha(TaskModel task, String taskId);
        void onEditDestination(TaskModel task, boolean isEmule, String destination);
        void onCancelEditDesination();
        void onSelectTask(TaskModel task, String taskId);
        void onNavigateSettingsActivity();

        void onLogout();
    }

    /**
     * The %s is filled with the string that Utils.byteCountToDisplaySize returns for the summed
     * rate.
     */
    public static final String TOTAL_DOWNLOAD_RATE_FORMAT = "DL: %s/s";
    public static final String TOTAL_UPLOAD_RATE_FORMAT = "UL: %s/s";

    /**
     * A rate change rebuilds the whole list, since under the ALL filter the shown totals come from
     * the model's aggregate values read in bind.
     */
    public EventListener totalDownloadListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            bind();
        }
    };

    public EventListener totalUploadListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            bind();
        }
    };

    public EventListener taskListListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            bind();
        }
    };

    /**
     * Looks up the updated task by id, ignoring case; if no task in the model matches, nothing is
     * redrawn.
     */
    public EventListener taskListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            String taskId = ((ListItemEvent) event).getId();
            for (TaskModel task : model.getTasks()) {
                if (task.getId().equalsIgnoreCase(taskId)) {
                    bind(task);
                    break;
                }
            }
        }
    };

    public EventListener filterListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            bind();
        }
    };

    public TaskListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        mTaskList = new ArrayList<TaskModel>();
        mTaskListAdapter = new TaskListAdapter(mContext, mTaskList);
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(mContext.getString(R.string.loading));
        // Cancelling is allowed by the back key but not by touching outside, and reports
        // onCancelEditDesination to the listener.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                viewListener.onCancelEditDesination();
            }
        });
        // Restores the saved filter, using ALL when nothing is saved. valueOf throws
        // IllegalArgumentException if the stored string is not a FilterType name, so only enum
        // names may be written to this key, as onOptionsItemSelected does.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("settings", Activity.MODE_PRIVATE);
        model.setFilterType(TaskListModel.FilterType.valueOf(sharedPreferences.getString("task_filter_type", TaskListModel.FilterType.ALL.toString())));
    }

    /**
     * Removes the five listeners added in onFinishInflate under the same event names, so the
     * singleton model stops calling into this view after it is gone.
     */
    public void destroy() {
        model.removeListener("totalDownloadChanged", totalDownloadListener);
        model.removeListener("totalUploadChanged", totalUploadListener);
        model.removeListener("taskListChanged", taskListListener);
        model.removeListener("taskUpdated", taskListener);
        model.removeListener("filterTypeChanged", filterListener);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Rebuilds the shown list from scratch on each call: keep only tasks of the current fragment's
     * kind, then those passing the filter type while summing rates, then update the rate labels,
     * the count line and the adapter.
     */
    private void bind() {
        mTaskList.clear();
        long totalDownload = 0;
        long totalUpload = 0;
        List<TaskModel> taskList = model.getTasks();

        FragmentActivity fragmentActivity = (FragmentActivity) mContext;
        // The fragment under this tag decides the task kind: an EmuleListFragment shows eMule
        // tasks, anything else, including no fragment at all, shows the other tasks.
        Fragment frag = fragmentActivity.getSupportFragmentManager().findFragmentByTag("LatestLeftFragmentTag");

        // Sorts the list returned by the model in place by ascending status order; for orders 1
        // and 3 the comparator returns -2, so the first task comes first. Tasks with equal order
        // keep their relative order because Collections.sort is stable.
        Collections.sort(taskList, new Comparator<TaskModel>() {
            @Override
            public int compare(TaskModel taskModel1, TaskModel taskModel2) {
                return taskModel1.getStatusCode().getOrder() - taskModel2.getStatusCode().getOrder();
            }
        });

        boolean isEmuleTask = (frag instanceof EmuleListFragment) ? true : false;
        for (TaskModel task : taskList) {
            // Only keep eMule tasks in the eMule list and the other tasks elsewhere
            if (task.getType().equalsIgnoreCase("emule") ^ isEmuleTask) {
                continue;
            }

            // Under ALL the totals are not summed but taken from the model's aggregate for the
            // current kind, assigned again for each kept task; if no task passes the kind check
            // they stay 0.
            switch (model.getFilterType()) {
                case ALL:
                default:
                    if (isEmuleTask) {
                        totalDownload = model.getEmuleTotalDownload();
                        totalUpload = model.getEmuleTotalUpload();
                    } else {
                        totalDownload = model.getTotalDownload();
                        totalUpload = model.getTotalUpload();
                    }
                    mTaskList.add(task);
                    break;
                // Downloading also covers hash checking and finishing tasks, and both their
                // download and upload speeds are added.
                case DOWNLOADING:
                    if (task.getStatusCode() == Common.TaskStatus.TASK_STATUS_DWONLOADING ||
                            task.getStatusCode() == Common.TaskStatus.TASK_STATUS_HASH_CHECKING ||
                            task.getStatusCode() == Common.TaskStatus.TASK_STATUS_FINISHING) {
                        mTaskList.add(task);
                        totalDownload += task.getSpeedDownload();
                        totalUpload += task.getSpeedUpload();
                    }
                    break;
                // Finished tasks only add upload speed, so the download label shows 0 under this
                // filter.
                case FINISHED:
                    if (task.getStatusCode() == Common.TaskStatus.TASK_STATUS_PRE_SEEDING ||
                            task.getStatusCode() == Common.TaskStatus.TASK_STATUS_SEEDING ||
                            task.getStatusCode() == Common.TaskStatus.TASK_STATUS_FINISHED) {
                        mTaskList.add(task);
                        totalUpload += task.getSpeedUpload();
                    }
                    break;
                case ACTIVE:
                    if (task.getStatusCode() == Common.TaskStatus.TASK_STATUS_DWONLOADING ||
                            task.getStatusCode() == Common.TaskStatus.TASK_STATUS_HASH_CHECKING ||
                            task.getStatusCode() == Common.TaskStatus.TASK_STATUS_PRE_SEEDING ||
                            task.getStatusCode() == Common.TaskStatus.TASK_STATUS_SEEDING) {
                        mTaskList.add(task);
                        totalDownload += task.getSpeedDownload();
                        totalUpload += task.getSpeedUpload();
                    }
                    break;
                // INACTIVE is the exact complement of ACTIVE, so each task falls under one of the
                // two; neither INACTIVE nor STOPPED adds to the totals, leaving both rates at 0.
                case INACTIVE:
                    if (task.getStatusCode() != Common.TaskStatus.TASK_STATUS_DWONLOADING &&
                            task.getStatusCode() != Common.TaskStatus.TASK_STATUS_HASH_CHECKING &&
                            task.getStatusCode() != Common.TaskStatus.TASK_STATUS_PRE_SEEDING &&
                            task.getStatusCode() != Common.TaskStatus.TASK_STATUS_SEEDING) {
                        mTaskList.add(task);
                    }
                    break;
                case STOPPED:
                    if (task.getStatusCode() == Common.TaskStatus.TASK_STATUS_PAUSED) {
                        mTaskList.add(task);
                    }
                    break;
            }
        }

        // These labels are looked up in onFinishInflate, so bind must not run before inflation has
        // finished.
        mTotalDownloadRate.setText(String.format(TOTAL_DOWNLOAD_RATE_FORMAT, Utils.byteCountToDisplaySize(totalDownload)));
        mTotalUploadRate.setText(String.format(TOTAL_UPLOAD_RATE_FORMAT, Utils.byteCountToDisplaySize(totalUpload)));

        String filterTypeString;
        // Label for the current filter, appended to the count line; any filter not listed falls
        // back to the ALL label.
        switch (model.getFilterType()) {
            case DOWNLOADING:
                filterTypeString = mContext.getString(R.string.str_segment_downloading);
                break;
            case FINISHED:
                filterTypeString = mContext.getString(R.string.download_task_finished);
                break;
            case ACTIVE:
                filterTypeString = mContext.getString(R.string.active_task);
                break;
            case INACTIVE:
                filterTypeString = mContext.getString(R.string.inactive_task);
                break;
            case STOPPED:
                filterTypeString = mContext.getString(R.string.stopped_task);
                break;
            case ALL:
            default:
                filterTypeString = mContext.getString(R.string.str_segment_all);
                break;
        }

        // For example, three shown tasks under FINISHED give the str_num_of_tasks text formatted
        // with 3, followed by the finished label in parentheses.
        mTotalTasks.setText(String.format(mContext.getString(R.string.str_num_of_tasks), mTaskList.size()) +
                String.format(" (%s)", filterTypeString));
        // Needed because mTaskList was changed in place and the adapter holds that same list.
        mTaskListAdapter.notifyDataSetChanged();
    }

    /**
     * Returns early for a null task or a task whose kind does not match the current fragment, so
     * an update for a task that is not shown does not rebuild the list.
     */
    public void bind(TaskModel task) {
        if (task == null) {
            return;
        }

        FragmentActivity fragmentActivity = (FragmentActivity) mContext;
        Fragment frag = fragmentActivity.getSupportFragmentManager().findFragmentByTag("LatestLeftFragmentTag");
        if (frag instanceof TaskListFragment) {
            if (task.getType().equalsIgnoreCase("emule")) {
                return;
            }
        } else if (frag instanceof EmuleListFragment) {
            if (!task.getType().equals("emule")) {
                return;
            }
        }

        // The model's list already holds the task, so the whole list is bound again: the task
        // takes its place once, under the status filter, and the count follows.
        bind();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Child views exist only from this point on, so the lookups, the adapter hookup and the
        // listener registration all wait for inflation to finish.
        mTotalTasks = (TextView) findViewById(R.id.total_tasks);
        mTotalDownloadRate = (TextView) findViewById(R.id.total_download_rate);
        mTotalUploadRate = (TextView) findViewById(R.id.total_upload_rate);
        mLoadingProgress = (RelativeLayout)findViewById(R.id.loading_progress);
        mTasksListView = (ListView) findViewById(R.id.task_list);

        // Placeholder count shown until the bind call at the end of this method fills in real
        // data.
        mTotalTasks.setText(String.format(mContext.getString(R.string.str_num_of_tasks), 0) +
                String.format(" (%s)", mContext.getString(R.string.str_segment_all)));

        mTasksListView.setTextFilterEnabled(true);
        mTasksListView.setClickable(true);
        mTasksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mTaskList, the same list the adapter draws, so the tapped
                // row maps to the matching task.
                TaskModel task = mTaskList.get(position);
                viewListener.onSelectTask(task, task.getId());
            }
        });
        mTasksListView.setAdapter(mTaskListAdapter);

        // Each listener added here has a matching removal in destroy.
        model.addListener("totalDownloadChanged", totalDownloadListener);
        model.addListener("totalUploadChanged", totalUploadListener);
        model.addListener("taskListChanged", taskListListener);
        model.addListener("taskUpdated", taskListener);
        model.addListener("filterTypeChanged", filterListener);

        // Fills the list from whatever the model already holds, so it does not wait for the next
        // event.
        bind();
    }

    /**
     * Shows at most one error dialog at a time, and none once the activity is finishing.
     */
    public void handleError(final Common.ConnectionInfo connInfo, final boolean shouldLogout) {
        if (((Activity) mContext).isFinishing()) {
            return;
        }
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return;
        }
        mAlertDialog = new CustomAlertDialog.Builder(mContext)
                .setTitle(R.string.str_tab_title_task)
                .setMessage(connInfo.getStringResId())
                .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Logs out if either Utils.shouldLogout judges the connection info to
                        // require it or the caller asked for it; otherwise the yes button does
                        // nothing more here.
                        if (Utils.shouldLogout(connInfo) || shouldLogout) {
                            mAlertDialog.dismiss();
                            viewListener.onLogout();
                        }
                    }
                }).create();
        mAlertDialog.show();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first because each filter has its own menu resource; the item matching the
        // current filter is then checked, and the null checks cover a resource that lacks that
        // item.
        menu.clear();

        MenuItem menuItem;

        switch (model.getFilterType()) {
            case DOWNLOADING:
                inflater.inflate(R.menu.menu_tasklist_downloading, menu);
                menuItem = menu.findItem(R.id.show_download);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
                break;
            case FINISHED:
                inflater.inflate(R.menu.menu_tasklist_finished, menu);
                menuItem = menu.findItem(R.id.show_finished);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
                break;
            case ACTIVE:
                inflater.inflate(R.menu.menu_tasklist_active, menu);
                menuItem = menu.findItem(R.id.show_active);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
                break;
            case INACTIVE:
                inflater.inflate(R.menu.menu_tasklist_inactive, menu);
                menuItem = menu.findItem(R.id.show_inactive);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
                break;
            case STOPPED:
                inflater.inflate(R.menu.menu_tasklist_stopped, menu);
                menuItem = menu.findItem(R.id.show_stopped);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
                break;
            case ALL:
                inflater.inflate(R.menu.menu_tasklist_all, menu);
                menuItem = menu.findItem(R.id.show_all);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true for handled items and false for unknown ids so the menu call can go on to other
     * handlers. Bulk actions pass mTaskList, so they apply only to the tasks shown under the
     * current filter.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("settings", Activity.MODE_PRIVATE);
        switch (item.getItemId()) {
            case R.id.add_task:
                viewListener.onNavigateTaskCreateActivity();
                break;
            case R.id.resume_all:
                viewListener.onResumeAllTasks(mTaskList);
                break;
            case R.id.pause_all:
                viewListener.onPauseAllTasks(mTaskList);
                break;
            case R.id.cleanup_finished_task:
                viewListener.onCleanupFinishedTasks(mTaskList);
                break;
            case R.id.remove_all_error_task:
                removeAllErrors();
                break;
            case R.id.remove_all:
                removeAll();
                break;
            // Each filter item sets the model filter, saves its enum name with a synchronous
            // commit so the constructor can restore it, and invalidates the menu so
            // onCreateOptionsMenu checks the new item. The list itself is redrawn through
            // filterListener if the model raises filterTypeChanged.
            case R.id.show_all:
                model.setFilterType(TaskListModel.FilterType.ALL);
                sharedPreferences.edit().putString("task_filter_type", TaskListModel.FilterType.ALL.toString()).commit();
                ((FragmentActivity) mContext).supportInvalidateOptionsMenu();
                break;
            case R.id.show_download:
                model.setFilterType(TaskListModel.FilterType.DOWNLOADING);
                sharedPreferences.edit().putString("task_filter_type", TaskListModel.FilterType.DOWNLOADING.toString()).commit();
                ((FragmentActivity) mContext).supportInvalidateOptionsMenu();
                break;
            case R.id.show_finished:
                model.setFilterType(TaskListModel.FilterType.FINISHED);
                sharedPreferences.edit().putString("task_filter_type", TaskListModel.FilterType.FINISHED.toString()).commit();
                ((FragmentActivity) mContext).supportInvalidateOptionsMenu();
                break;
            case R.id.show_active:
                model.setFilterType(TaskListModel.FilterType.ACTIVE);
                sharedPreferences.edit().putString("task_filter_type", TaskListModel.FilterType.ACTIVE.toString()).commit();
                ((FragmentActivity) mContext).supportInvalidateOptionsMenu();
                break;
            case R.id.show_inactive:
                model.setFilterType(TaskListModel.FilterType.INACTIVE);
                sharedPreferences.edit().putString("task_filter_type", TaskListModel.FilterType.INACTIVE.toString()).commit();
                ((FragmentActivity) mContext).supportInvalidateOptionsMenu();
                break;
            case R.id.show_stopped:
                model.setFilterType(TaskListModel.FilterType.STOPPED);
                sharedPreferences.edit().putString("task_filter_type", TaskListModel.FilterType.STOPPED.toString()).commit();
                ((FragmentActivity) mContext).supportInvalidateOptionsMenu();
                break;
            case R.id.options:
                // The options dialog offers different actions per filter; the click index is the
                // row position in the string array for that filter, so the cases must follow the
                // order of items in that array.
                switch(model.getFilterType()) {
                    case ALL:
                    default:
                        new AlertDialog.Builder(mContext)
                                .setItems(R.array.tasklist_all,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                switch (id) {
                                                    case 0:
                                                        viewListener.onCleanupFinishedTasks(mTaskList);
                                                        break;
                                                    case 1:
                                                        viewListener.onResumeAllTasks(mTaskList);
                                                        break;
                                                    case 2:
                                                        viewListener.onPauseAllTasks(mTaskList);
                                                        break;
                                                    case 3:
                                                        removeAllErrors();
                                                        break;
                                                    case 4:
                                                        removeAll();
                                                        break;
                                                }
                                            }
                                        }).show();
                        break;
                    // Only one action is offered here, so any row runs it whatever its index.
                    case DOWNLOADING:
                        new AlertDialog.Builder(mContext)
                                .setItems(R.array.tasklist_downloading,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                viewListener.onPauseAllTasks(mTaskList);
                                            }
                                        }).show();
                        break;
                    case FINISHED:
                        new AlertDialog.Builder(mContext)
                                .setItems(R.array.tasklist_finished,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                viewListener.onCleanupFinishedTasks(mTaskList);
                                            }
                                        }).show();
                        break;
                    case ACTIVE:
                        new AlertDialog.Builder(mContext)
                                .setItems(R.array.tasklist_active,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                viewListener.onPauseAllTasks(mTaskList);
                                            }
                                        }).show();
                        break;
                    case INACTIVE:
                        new AlertDialog.Builder(mContext)
                                .setItems(R.array.tasklist_inactive,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                switch (id) {
                                                    case 0:
                                                        viewListener.onCleanupFinishedTasks(mTaskList);
                                                        break;
                                                    case 1:
                                                        viewListener.onResumeAllTasks(mTaskList);
                                                        break;
                                                    case 2:
                                                        removeAllErrors();
                                                        break;
                                                }
                                            }
                                        }).show();
                        break;
                    case STOPPED:
                        new AlertDialog.Builder(mContext)
                                .setItems(R.array.tasklist_stopped,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                viewListener.onResumeAllTasks(mTaskList);
                                            }
                                        }).show();
                        break;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Asks for confirmation first; only the yes button reports the removal, and no simply closes
     * the dialog.
     */
    private void removeAllErrors() {
        new CustomAlertDialog.Builder(mContext)
                .setTitle(R.string.str_remove_all_error_task)
                .setMessage(R.string.str_confirm_remove_all_error_task)
                .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        viewListener.onRemoveAllErrorTasks(mTaskList);
                    }
                })
                .setNegativeButton(R.string.str_no, null)
                .show();
    }

    /**
     * Same confirmation flow as removeAllErrors, but reports removal of every shown task.
     */
    private void removeAll() {
        new CustomAlertDialog.Builder(mContext)
                .setTitle(R.string.str_remove_all)
                .setMessage(R.string.str_confirm_remove_all)
                .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        viewListener.onRemoveAllTasks(mTaskList);
                    }
                })
                .setNegativeButton(R.string.str_no, null)
                .show();
    }

    /**
     * Does nothing before inflation, while the views are still null; otherwise shows either the
     * spinner or the list, never both.
     */
    public void setLoadingProgress(boolean isLoading) {
        if (mLoadingProgress != null && mTasksListView != null) {
            if (isLoading) {
                mLoadingProgress.setVisibility(VISIBLE);
                mTasksListView.setVisibility(GONE);
            } else {
                mLoadingProgress.setVisibility(GONE);
                mTasksListView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * hide keeps the dialog for the next show, while dismissing it is left to destroy.
     */
    public void setProgressDialog(boolean show) {
        if (show) {
            mProgressDialog.show();
        } else {
            mProgressDialog.hide();
        }
    }
}
