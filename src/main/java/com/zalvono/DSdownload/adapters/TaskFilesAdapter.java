/*
 * Lists a task's files, sorted by TaskFileModel's natural ordering, and tracks which files the
 * user has marked along with a running count. A show-mode string, compared with
 * TaskFilesFragment.ShowMode names, shapes each row. DOWNLOAD and EDIT show a checkbox; DOWNLOAD
 * shows only the total size while other modes show downloaded/total plus a percentage; NORMAL
 * shows an option button when WebAPI reports isSupportedDownloadStation2. The option button opens
 * a popup offering Download or Skip, depending on whether the file is wanted, and the chosen
 * action id and file id go to the view listener. The marking methods set the model flags that
 * getMarkedIds and getUnMarkedIds later collect.
 */
package com.zalvono.DSdownload.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.fragments.TaskFilesFragment;
import com.zalvono.DSdownload.models.TaskFileModel;
import com.zalvono.DSdownload.net.WebAPI;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.views.TaskFilesView;
import com.zalvono.DSdownload.widgets.NewQuickAction3D.ActionItem;
import com.zalvono.DSdownload.widgets.NewQuickAction3D.QuickAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaskFilesAdapter extends ArrayAdapter<TaskFileModel> {
    private static final String TAG = "TaskFilesAdapter";
    private final Context context;
    private List<TaskFileModel> tasks;
    /**
     * Running count of marked files kept by the marking methods, so getMarkedItemCount returns it
     * without rescanning the list.
     */
    protected int mMarkedItemSum = 0;
    /**
     * Holds a ShowMode name. The empty default matches no mode, so the checkbox is hidden and
     * sizes show as downloaded/total.
     */
    private String mShowMode = "";

    private TaskFilesView.ViewListener viewListener;

    private class ViewHolder {
        public TextView task_file_name;
        public TextView task_file_size;
        public TextView subvalue;
        public ImageView bt_checkbtn;
        public ImageView optionBtn;
    }

    public TaskFilesAdapter(Context context, List<TaskFileModel> tasks) {
        super(context, R.layout.item_task, tasks);
        this.context = context;
        // Collections.sort sorts the caller's list in place, so the caller's own order changes as
        // well.
        Collections.sort(tasks);
        this.tasks = tasks;
    }

    public void setShowMode(String str) {
        mShowMode = str;
    }

    /**
     * Compares with the enum's toString(), so setShowMode must be given that exact text, for
     * example ShowMode.EDIT.toString().
     */
    private boolean isShowMode(TaskFilesFragment.ShowMode mode) {
        return mShowMode.equals(mode.toString());
    }

    /**
     * Sorts in place and swaps the list but does not call notifyDataSetChanged, so the caller must
     * trigger a refresh.
     */
    public void setTaskFiles(List<TaskFileModel> tasks) {
        Collections.sort(tasks);
        this.tasks = tasks;
    }

    public void sort() {
        Collections.sort(tasks);
        notifyDataSetChanged();
    }

    public void setViewListener(TaskFilesView.ViewListener listener) {
        this.viewListener = listener;
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public TaskFileModel getItem(int position) {
        return tasks.get(position);
    }

    /**
     * Resets the count to the number of wanted files, marking each one: with 5 files of which 2
     * are wanted, the count becomes 2. Unwanted files keep their current flag, and no refresh is
     * triggered.
     */
    public void setWantedItemMarked() {
        mMarkedItemSum = 0;
        for (TaskFileModel file : tasks){
            if (file.isWanted()) {
                file.setMarked(true);
                mMarkedItemSum++;
            }
        }
    }

    /**
     * The count moves by one per call whatever the file's previous flag, so callers pass the flag
     * opposite to the file's current state.
     */
    public void setItemMarked(int position, boolean isMarked) {
        TaskFileModel file = tasks.get(position);
        file.setMarked(isMarked);

        if (isMarked) {
            mMarkedItemSum ++;
        }
        else {
            mMarkedItemSum --;
        }
        notifyDataSetChanged();
    }

    /**
     * Sets every flag the same way and rebuilds the count: with 4 files, true gives 4 and false
     * gives 0.
     */
    public void markAllItem(boolean isMark) {
        mMarkedItemSum = 0;
        for (TaskFileModel file : tasks){
            file.setMarked(isMark);
            if (isMark) {
                mMarkedItemSum ++;
            }
        }
        notifyDataSetChanged();
    }

    public int getMarkedItemCount() {
        return mMarkedItemSum;
    }

    /**
     * Empties this adapter's list in place and zeroes the count, without notifying the view.
     */
    @Override
    public void clear() {
        tasks.clear();
        mMarkedItemSum = 0;
    }

    /**
     * Ids are returned in the current sorted order, boxed as Integer.
     */
    public List<Integer> getMarkedIds() {
        List<Integer> selectedIds = new ArrayList<Integer>();

        for (TaskFileModel file : tasks){
            if (file.isMarked()) {
                selectedIds.add(Integer.valueOf(file.getId()));
            }
        }
        return selectedIds;
    }

    public List<Integer> getUnMarkedIds() {
        List<Integer> selectedIds = new ArrayList<Integer>();

        for (TaskFileModel file : tasks){
            if (!file.isMarked()) {
                selectedIds.add(Integer.valueOf(file.getId()));
            }
        }
        return selectedIds;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (itemView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            itemView = inflater.inflate(R.layout.item_task_file, null);

            viewHolder = new ViewHolder();

            viewHolder.bt_checkbtn = (ImageView) itemView.findViewById(R.id.bt_checkbtn);
            viewHolder.task_file_name = (TextView) itemView.findViewById(R.id.task_file_name);
            viewHolder.task_file_size = (TextView) itemView.findViewById(R.id.task_file_size);
            viewHolder.subvalue = (TextView) itemView.findViewById(R.id.sub_value);
            viewHolder.optionBtn = (ImageView) itemView.findViewById(R.id.options_btn);

            itemView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) itemView.getTag();
        }

        final TaskFileModel task = tasks.get(position);

        // The checkbox appears only in DOWNLOAD and EDIT modes, and its image follows the file's
        // mark flag.
        if (isShowMode(TaskFilesFragment.ShowMode.DOWNLOAD) || isShowMode(TaskFilesFragment.ShowMode.EDIT)) {
            viewHolder.bt_checkbtn.setVisibility(View.VISIBLE);

            if (task.isMarked()) {
                viewHolder.bt_checkbtn.setImageResource(R.drawable.bt_check);
            } else {
                viewHolder.bt_checkbtn.setImageResource(R.drawable.bt_uncheck);
            }

        } else
            viewHolder.bt_checkbtn.setVisibility(View.GONE);

        viewHolder.task_file_name.setText(task.getName());

        // Outside DOWNLOAD mode the size reads "%s / %s (%s)", with the percentage dropped when
        // Utils.getProgressString returns null.
        if (isShowMode(TaskFilesFragment.ShowMode.DOWNLOAD)) {
            viewHolder.task_file_size.setText(Utils.byteCountToDisplaySize(task.getSize(), 3));
        }
        else {
            long sizeDownloaded = task.getSizeDownloaded();
            long size = task.getSize();
            String percentageStr = Utils.getProgressString(sizeDownloaded, size);
            String taskSize;
            if (percentageStr != null) {
                taskSize = String.format("%s / %s (%s)", Utils.byteCountToDisplaySize(sizeDownloaded, 3), Utils.byteCountToDisplaySize(size, 3), percentageStr);
            }
            else {
                taskSize = String.format("%s / %s", Utils.byteCountToDisplaySize(sizeDownloaded, 3), Utils.byteCountToDisplaySize(size, 3));
            }
        
            viewHolder.task_file_size.setText(taskSize);
        }

        viewHolder.subvalue.setText(task.getPriority());

        // The checks run in order. Without server support the button is hidden in every mode;
        // DOWNLOAD and EDIT hide it; NORMAL shows it and attaches the popup. Any other mode string
        // leaves the visibility the recycled row already had.
        if (!WebAPI.getInstance().isSupportedDownloadStation2()) {
            viewHolder.optionBtn.setVisibility(View.GONE);
        } else if (isShowMode(TaskFilesFragment.ShowMode.DOWNLOAD) || isShowMode(TaskFilesFragment.ShowMode.EDIT)) {
            viewHolder.optionBtn.setVisibility(View.GONE);
        } else if (isShowMode(TaskFilesFragment.ShowMode.NORMAL)) {
            viewHolder.optionBtn.setVisibility(View.VISIBLE);
            viewHolder.optionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is built on each click from the file's current wanted flag.
                    QuickAction quickAction = genQuickActionByStatus(task);

                    if (quickAction == null)
                        return;
    
                    quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                        @Override
                        public void onItemClick(QuickAction source, int pos, int actionId) {
                            // Download and Skip are forwarded the same way, with the action id and
                            // the file id; any other action id is ignored.
                            switch (actionId) {
                                // download file
                                case Common.OPTION_DOWNLOAD:
                                    viewListener.onFileOptClick(actionId, task.getId());
                                    break;
                                // skip file
                                case Common.OPTION_SKIP:
                                    viewListener.onFileOptClick(actionId, task.getId());
                                    break;
                            }
                        }
                    });
    
                    quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                        }
                    });
                    quickAction.setAnimStyle(2);
                    quickAction.show(v);
                }
            });
        }


        return itemView;

    }

    /**
     * Returns null only for a null task. Wanted files get only Skip and all other files get only
     * Download, so the popup always holds exactly one item.
     */
    private QuickAction genQuickActionByStatus(TaskFileModel task) {

        if (task == null)
            return null;

        ActionItem downloadActionItem = new ActionItem(Common.OPTION_DOWNLOAD, context.getString(R.string.str_download));
        ActionItem skippedActionItem = new ActionItem(Common.OPTION_SKIP, context.getString(R.string.str_dl_priority_skip));

        QuickAction quickAction = new QuickAction(context, LinearLayout.VERTICAL);

        if (task.isWanted()) {
            quickAction.addActionItem(skippedActionItem);
        } else {
            quickAction.addActionItem(downloadActionItem);
        }

        return quickAction;
    }
}
