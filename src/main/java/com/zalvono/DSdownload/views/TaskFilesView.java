/*
 * Shows the files of a download task in a ListView and lets the user mark them. Three singleton
 * models feed the view through event listeners that are registered in onFinishInflate and removed
 * in destroy: a task-files list, a multiple-files list, and a task detail's file list. Each
 * listener rebinds the shared mTaskFilesList into one of two adapters. The multiple-files model's
 * isFilesMultiple answer decides which adapter is built and attached, and which one every later
 * call queries for marks. The show mode gates item marking and the detail-based binding. The two
 * dialogs report loading progress and connection errors to the ViewListener.
 */
package com.zalvono.DSdownload.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.adapters.TaskFilesAdapter;
import com.zalvono.DSdownload.adapters.TaskFilesMultipleAdapter;
import com.zalvono.DSdownload.events.Event;
import com.zalvono.DSdownload.events.EventListener;
import com.zalvono.DSdownload.fragments.TaskFilesFragment;
import com.zalvono.DSdownload.models.FileModel;
import com.zalvono.DSdownload.models.TaskDetailModel;
import com.zalvono.DSdownload.models.TaskFileModel;
import com.zalvono.DSdownload.models.TaskFilesModel;
import com.zalvono.DSdownload.models.TaskFilesMultipleModel;
import com.zalvono.DSdownload.net.WebAPI;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.widgets.CustomAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class TaskFilesView extends RelativeLayout {

	private static final String TAG = "TaskFilesView";
	
	/**
	 * Callbacks to the host: the progress dialog triggers onCancel, the error dialog triggers
	 * onLogout, and each mark toggle triggers onSelectTask; the listener is also passed to the
	 * single-list adapter.
	 */
	public interface ViewListener {
		public abstract void onCancel();
		public abstract void onLogout();
		public abstract void onSelectTask();
		public abstract void onFileOptClick(int actionId, int fileId);
	}

	private ViewListener viewListener;
	/**
	 * Set this before the progress dialog can be cancelled or an item clicked, since both call
	 * viewListener without a null check.
	 */
	public void setViewListener(ViewListener listener) {
		this.viewListener = listener;
		
		if (mTaskFilesAdapter != null) {
			mTaskFilesAdapter.setViewListener(this.viewListener);
		}
	}
	
	/**
	 * Holds the name of a TaskFilesFragment.ShowMode value, which isShowMode compares by string.
	 */
	private String mShowMode = "";
	private CustomAlertDialog mAlertDialog;

	private List<TaskFileModel> mTaskFilesList;
	private ListView mTasksListView;
	private Context mContext;
	private TaskFilesAdapter mTaskFilesAdapter;
	private TaskFilesMultipleAdapter mTaskFilesMultipleAdapter;

	private RelativeLayout mLoadingProgress;
	private ProgressDialog mProgressDialog;
	
	/**
	 * Read once in the constructor; it decides whether the task-files model or the task detail's
	 * file list fills the single-list adapter.
	 */
	boolean isSupportDownloadStation2 = false;
	
	private TaskFilesModel model = TaskFilesModel.getInstance();
	private TaskFilesMultipleModel modelMultiple = TaskFilesMultipleModel.getInstance();
	private TaskDetailModel modelDetail = TaskDetailModel.getInstance();
	
	/**
	 * Each of the three listeners rebinds from its own model when that model fires its event, and
	 * stays registered until destroy.
	 */
	public EventListener taskListListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			bindDownloads2Data();
		}
	};

	public EventListener taskFilesMultipleListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			bindTaskFilesMultipleData();
		}
	};
	
	public EventListener fileListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			bindDownloadsData();
		}
	};

	public TaskFilesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mTaskFilesList = new ArrayList<TaskFileModel>();
		mTaskFilesAdapter = new TaskFilesAdapter(mContext, mTaskFilesList);
		
		// The multiple-files adapter exists only if the model reported multiple files at this
		// point, so every later branch that uses it assumes the same answer.
		if (modelMultiple.isFilesMultiple()) {
			mTaskFilesMultipleAdapter = new TaskFilesMultipleAdapter(mContext, mTaskFilesList);
		}
		
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setCancelable(true);
		// Pressing back cancels the dialog and reaches viewListener.onCancel, but a touch outside
		// the dialog does not.
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(mContext.getString(R.string.loading));
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				viewListener.onCancel();
			}
		});
		
		isSupportDownloadStation2 = WebAPI.getInstance().isSupportedDownloadStation2();
	}

	/**
	 * Set the mode of this view
	 *
	 * @param mode name of a TaskFilesFragment.ShowMode value
	 */
	public void setShowMode(String mode) {
		mShowMode = mode;
		mTaskFilesAdapter.setShowMode(mode);
		if (isShowMode(TaskFilesFragment.ShowMode.EDIT)) {
			// Mark wanted items by default in edit mode
			mTaskFilesAdapter.setWantedItemMarked();
		}
	}
	
	private boolean isShowMode(TaskFilesFragment.ShowMode mode) {
		return mShowMode.equals(mode.toString());
	}
	
	public void destroy() {
		model.removeListener("taskFilesListChanged", taskListListener);
		modelMultiple.removeListener("taskFilesMultipleChanged", taskFilesMultipleListener);
		modelDetail.removeListener("fileUpdated", fileListener);
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	public void notifyDataSetChanged() {
		if (mTaskFilesAdapter != null) {
			mTaskFilesAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * In multiple-files mode the list is fetched again from the model instead of being sorted
	 * inside the adapter.
	 */
	public void sort() {
		if (modelMultiple.isFilesMultiple()) {
			bindTaskFilesMultipleData();
		} else {
			mTaskFilesAdapter.sort();
		}
	}
	
	/**
	 * Converts the row position into a group position through the multiple-files model before
	 * scrolling; in single-list mode nothing happens.
	 */
	public void pick(int position) {
		if (modelMultiple.isFilesMultiple()) {
			mTasksListView.setSelection(modelMultiple.getGroupPosition(position));
		}
	}
	
	/**
	 * Points mTaskFilesList at the model's tasks but hands them to the adapter only when Download
	 * Station 2 is supported; otherwise bindDownloadsData fills the adapter from the detail file
	 * list.
	 */
	private void bindDownloads2Data() {
		mTaskFilesList.clear();
		mTaskFilesList = model.getTasks();
		
		if(isSupportDownloadStation2) {
			mTaskFilesAdapter.setTaskFiles(mTaskFilesList);
			mTaskFilesAdapter.notifyDataSetChanged();
		}
	}

	private void bindTaskFilesMultipleData() {
		// Clears the old list object before the field is switched to the model's list.
		mTaskFilesList.clear();
		mTaskFilesList = modelMultiple.getTasks();
		
		mTaskFilesMultipleAdapter.setTaskFiles(mTaskFilesList);
		mTaskFilesMultipleAdapter.notifyDataSetChanged();
	}
	
	private void bindDownloadsData() {
		if ( (!isSupportDownloadStation2) && (isShowMode(TaskFilesFragment.ShowMode.NORMAL)) ){ // Only without Download Station 2, in normal mode
			List<FileModel> listFile = modelDetail.getFileList();
			List<TaskFileModel> files = new ArrayList<TaskFileModel>();
			
			if(listFile != null && listFile.size() != 0) {
				for(FileModel item:listFile) {
					// If either value fails to parse, both end as 0. A failed first parse leaves
					// size unset, and a failed second parse leaves size at 0 while the catch
					// resets the downloaded count, so "abc" gives 0 of 0.
					long sizeDowload = 0, size = 0;
					try
					{
						sizeDowload = Long.parseLong(item.getSizeDownloaded());
						size =Long.parseLong(item.getSize());
					}
					catch (NumberFormatException e)
					{
						sizeDowload = 0;
					}
					
					int priority = Utils.getPriorityStringResId(item.getPriority());
					// A file counts as wanted unless its priority maps to the skip string.
					boolean isWanted = (R.string.str_dl_priority_skip == priority) ? false : true;
					String priorityStr = mContext.getString(priority);

					TaskFileModel file = new TaskFileModel();
					file.setName(item.getFilename());
					file.setSize(size);
					file.setSizeDownloaded(sizeDowload);
					file.setProgress(Utils.getProgress(sizeDowload, size));
					file.setPriority(priorityStr);
					file.setWanted(isWanted);
					
					files.add(file);
				}
			}
			
			// A null or empty file list still replaces the adapter's data, here with an empty
			// list.
			mTaskFilesAdapter.setTaskFiles(files);
			mTaskFilesAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mTasksListView = (ListView) this.findViewById(R.id.task_list);
		mTasksListView.setTextFilterEnabled(true);
		mTasksListView.setClickable(true);

		mTasksListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter, View v,
							int position, long id) {
						// Marking happens only in DOWNLOAD or EDIT mode, and other clicks are
						// ignored. The position indexes mTaskFilesList, so that list must match
						// the rows the adapter shows.
						if (isShowMode(TaskFilesFragment.ShowMode.DOWNLOAD)
								|| isShowMode(TaskFilesFragment.ShowMode.EDIT)) {
							TaskFileModel task = mTaskFilesList.get(position);
							if (modelMultiple.isFilesMultiple()) {
								mTaskFilesMultipleAdapter.setItemMarked(position, !task.isMarked());
							} else {
								mTaskFilesAdapter.setItemMarked(position, !task.isMarked());
							}
							
							viewListener.onSelectTask();
						}
					}

				});

		if (modelMultiple.isFilesMultiple()) {
			mTasksListView.setAdapter(mTaskFilesMultipleAdapter);
		} else {
			mTasksListView.setAdapter(mTaskFilesAdapter);
		}

		// Listeners are registered here and removed in destroy; the bind below fills the list
		// without waiting for an event.
		model.addListener("taskFilesListChanged", taskListListener);
		modelMultiple.addListener("taskFilesMultipleChanged", taskFilesMultipleListener);
		modelDetail.addListener("fileUpdated", fileListener);
		
		if (modelMultiple.isFilesMultiple()) {
			bindTaskFilesMultipleData();
		} else {
			bindDownloads2Data();
		}
	}

	public void handleError(final Common.ConnectionInfo connInfo, final boolean isLogout) {
		// Skips the dialog when the host activity is finishing, and keeps at most one error dialog
		// on screen.
		if(mContext instanceof Activity &&((Activity) mContext).isFinishing()) {
			return;
		}
		
		if(mAlertDialog != null
				&& mAlertDialog.isShowing()) {
			return;
		}

		mAlertDialog = new CustomAlertDialog.Builder(mContext)
				.setTitle(R.string.str_tab_title_task)
				.setMessage(connInfo.getStringResId())
				.setPositiveButton(R.string.str_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The positive button dismisses and logs out only when the error
								// calls for it or the caller passed isLogout; otherwise this
								// handler does nothing.
								if (Utils.shouldLogout(connInfo) || isLogout) {
									mAlertDialog.dismiss();
									viewListener.onLogout();
								}
							}
						})
				.create();
		mAlertDialog.show();
	}
	
	public void doSelectAllAction(boolean isSelectAll) {
		if (modelMultiple.isFilesMultiple()) {
			mTaskFilesMultipleAdapter.markAllItem(isSelectAll);
		} else {
			mTaskFilesAdapter.markAllItem(isSelectAll);
		}
	}
	
	/**
	 * Goes to whichever adapter the multiple-files flag selects, as the two id queries below also
	 * do.
	 */
	public int getMarkedItemCount() {
		if (modelMultiple.isFilesMultiple()) {
			return mTaskFilesMultipleAdapter.getMarkedItemCount();
		} else {
			return mTaskFilesAdapter.getMarkedItemCount();
		}
	}
	
	public List<Integer> getSelectedIds() {
		if (modelMultiple.isFilesMultiple()) {
			return mTaskFilesMultipleAdapter.getMarkedIds();
		} else {
			return mTaskFilesAdapter.getMarkedIds();
		}
	}
	
	public List<Integer> getUnSelectedIds() {
		if (modelMultiple.isFilesMultiple()) {
			return mTaskFilesMultipleAdapter.getUnMarkedIds();
		} else {
			return mTaskFilesAdapter.getUnMarkedIds();
		}
	}
	
	public void setLoadingProgress(boolean isLoadding) {
		// Does nothing until both the loading view and the list exist; once they do, exactly one
		// of them is visible.
		if (mLoadingProgress == null || mTasksListView == null) {
			return;
		}
		
		if (isLoadding) {
			mLoadingProgress.setVisibility(VISIBLE);
			mTasksListView.setVisibility(GONE);
		} else {
			mLoadingProgress.setVisibility(GONE);
			mTasksListView.setVisibility(VISIBLE);
		}
	}
	
	/**
	 * mProgressDialog is built in the constructor, so it is never null here.
	 */
	public void setProgressDialog(boolean show) {
		if (show) {
			mProgressDialog.show();
		} else {
			mProgressDialog.dismiss();
		}
	}
}
