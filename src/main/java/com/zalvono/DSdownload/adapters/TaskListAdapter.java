/*
 * Binds download tasks to list rows and builds the per-row options menu. getView maps each task's
 * status string to an icon, a colored status or speed line, a size, and a progress bar with a
 * percent label. It also wires the row's options button. Tapping that button calls
 * genQuickActionByStatus, which picks menu entries from the task's status enum, type and sizes.
 * The chosen action is sent to the TaskListView.ViewListener, after a yes/no dialog for
 * force-complete and delete. setViewListener must therefore be called before any option is tapped.
 */
package com.zalvono.DSdownload.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.models.TaskModel;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.views.TaskListView;
import com.zalvono.DSdownload.widgets.CustomAlertDialog;
import com.zalvono.DSdownload.widgets.NewQuickAction3D.ActionItem;
import com.zalvono.DSdownload.widgets.NewQuickAction3D.QuickAction;

import java.util.List;
import java.util.Locale;

public class TaskListAdapter extends ArrayAdapter<TaskModel> {

	private static final String TAG = "TaskListAdapter";

	private final Context context;
	/**
	 * The same list object is passed to the superclass, so addTask and addTasks change what the
	 * adapter shows. Neither method refreshes the view, so callers must call
	 * notifyDataSetChanged().
	 */
	private List<TaskModel> tasks;

	private TaskListView.ViewListener viewListener;

	/**
	 * The speed is filled in from Utils.byteCountToDisplaySize, giving status text such as "DL:
	 * <size>/s" for downloading tasks and "UL: <size>/s" for seeding tasks.
	 */
	public static final String SPEED_DOWNLOADING_FMT = "DL: %s/s";
	public static final String SPEED_SEEDING_FMT = "UL: %s/s";

	public TaskListAdapter(Context context, List<TaskModel> tasks) {
		super(context, R.layout.item_task, tasks);
		this.context = context;
		this.tasks = tasks;
	}

	public void addTask(TaskModel task) {
		tasks.add(task);
	}

	public void addTasks(List<TaskModel> newTasks) {
		tasks.addAll(newTasks);
	}

	public void setViewListener(TaskListView.ViewListener viewListener) {
		this.viewListener = viewListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		ViewHolder holder;

		// Row widgets are looked up once on inflation and cached in a ViewHolder stored in the
		// row's tag. Recycled rows skip the findViewById calls.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(this.context);
			v = inflater.inflate(R.layout.item_task, null);
			holder = new ViewHolder();
			holder.statusImage = (ImageView) v.findViewById(R.id.status_img);
			holder.taskName = (TextView) v.findViewById(R.id.task_name);
			holder.statusText = (TextView) v.findViewById(R.id.status_text);
			holder.size = (TextView) v.findViewById(R.id.size);
			holder.progress = (ProgressBar) v
					.findViewById(R.id.download_progress);
			holder.percent = (TextView) v.findViewById(R.id.download_percent);
			holder.optionBtn = (ImageView) v.findViewById(R.id.options_btn);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			v = convertView;
		}

		// get the object
		final TaskModel taskModel = tasks.get(position);

		// get the resource
		Resources r = context.getResources();

		// start to update the view
		holder.taskName.setText(taskModel.getTitle());

		// Status is compared as a raw string here, while genQuickActionByStatus uses the status
		// enum from getStatusCode. Each branch sets the icon, the text and the text color together
		// so that a recycled row shows a consistent state.
		if (taskModel.getStatus().equals("error")) {
			holder.statusImage.setImageResource(R.drawable.status_derror);

			// show the specific error message
			int strId = Utils.getStatusResId(
					Common.TaskStatus.TASK_STATUS_ERROR,
					taskModel.getErrorDetail()).first;
			// For errors the text comes from the first element of the pair returned by
			// Utils.getStatusResId for the error detail, so each error kind can show its own
			// message.
			holder.statusText.setText(context.getString(strId));
			holder.statusText.setTextColor(r.getColor(R.color.error_red));

		} else if (taskModel.getStatus().equals("paused")) {
			holder.statusImage.setImageResource(R.drawable.status_pause);
			holder.statusText.setText(R.string.str_download_task_paused);
			holder.statusText.setTextColor(r.getColor(R.color.wait_yellow));
		} else if (taskModel.getStatus().equals(
				"filehosting_waiting")
				|| taskModel.getStatus().equals("waiting")) {
			holder.statusImage.setImageResource(R.drawable.status_dwaiting);

			if (taskModel.getStatus().equals(
					"filehosting_waiting")) {
				holder.statusText.setText(R.string.str_download_task_filehosting_waiting);
			} else {
				holder.statusText.setText(R.string.str_download_task_waiting);
			}

			holder.statusText.setTextColor(r.getColor(R.color.wait_yellow));

		} else if (taskModel.getStatus().equals(
				"hash_checking")) {
			holder.statusImage.setImageResource(R.drawable.status_checking);
			holder.statusText.setText(R.string.str_download_task_hash_checking);
			holder.statusText.setTextColor(r.getColor(R.color.general_black));
		} else if (taskModel.getStatus().equals(
				"pre_seeding")) {
			holder.statusImage.setImageResource(R.drawable.status_preseeding);
			holder.statusText.setText(R.string.str_download_task_preseeding);
			holder.statusText.setTextColor(r.getColor(R.color.general_black));
		} else if (taskModel.getStatus().equals("seeding")) {
			holder.statusImage.setImageResource(R.drawable.status_seeding);
			long speedUpload = taskModel.getSpeedUpload();
			holder.statusText
					.setText(String.format(Locale.ENGLISH, SPEED_SEEDING_FMT,
							Utils.byteCountToDisplaySize(speedUpload)));
			holder.statusText.setTextColor(r.getColor(R.color.general_black));
		} else if (taskModel.getStatus()
				.equals("extracting")) {
			holder.statusImage.setImageResource(R.drawable.status_extracting);
			holder.statusText.setText(R.string.str_download_task_extracting);
			holder.statusText.setTextColor(r.getColor(R.color.general_black));
		} else if (taskModel.getStatus().equals("finished")) {
			holder.statusImage.setImageResource(R.drawable.status_finished);
			holder.statusText.setText(R.string.str_download_task_finished);
			holder.statusText.setTextColor(r.getColor(R.color.finished_blue));
		} else if (taskModel.getStatus().equals("finishing")) {
			holder.statusImage.setImageResource(R.drawable.status_finishing);
			holder.statusText.setText(R.string.str_download_task_finishing);
			holder.statusText.setTextColor(r.getColor(R.color.finished_blue));
		} else if (taskModel.getStatus().equals(
				"downloading")) {
			holder.statusImage.setImageResource(R.drawable.status_download);
			long speedDownload = taskModel.getSpeedDownload();
			holder.statusText
					.setText(String.format(Locale.ENGLISH, SPEED_DOWNLOADING_FMT,
							Utils.byteCountToDisplaySize(speedDownload)));
			holder.statusText.setTextColor(r
					.getColor(R.color.downloading_green));
		} else if (taskModel.getStatus().equals(
				"captcha_needed")) {
			holder.statusImage.setImageResource(R.drawable.status_captcha);
			holder.statusText.setText(R.string.str_download_task_captcha_needed);
			holder.statusText.setTextColor(r.getColor(R.color.wait_yellow));
		}

		long sizeTotal = 0;
		long sizeDownloaded = 0;

		// Sizes arrive as strings. If either parse fails, the total is forced to 0, so the size
		// shows as zero and the percentage falls back to 0 unless the task is extracting.
		try {
			sizeTotal = Long.parseLong(taskModel.getSizeTotal());
			sizeDownloaded = Long.parseLong(taskModel.getSizeDownloaded());
		} catch (NumberFormatException e) {
			// Failed to parse total size or downloaded size
			sizeTotal = 0;
		}

		holder.size.setText(Utils.byteCountToDisplaySize(sizeTotal));

		double percent = 0;

		// Extracting tasks report unzip progress instead of download progress. Otherwise the
		// percentage is downloaded over total, for example 50 of 200 bytes gives 25.0. A zero
		// total is skipped to avoid dividing by zero.
		if (taskModel.getStatus().equals("extracting")) {
			percent = taskModel.getUnzipProgress();
		} else if (sizeTotal > 0) {
			percent = (double) sizeDownloaded / sizeTotal * 100.0;
		}

		// The bar shows for any partial progress and always while downloading, even at 0. A task
		// at exactly 100 or at 0 that is not downloading hides it.
		if ((percent > 0 && percent != 100)
				|| taskModel.getStatus().equals("downloading")) {
			holder.progress.setVisibility(View.VISIBLE);
			holder.progress.setProgress((int) percent);
		} else {
			holder.progress.setVisibility(View.GONE);
		}

		// Finished, finishing and waiting tasks show a blank percent. Every other status shows one
		// decimal place, such as "25.0 %".
		if (taskModel.getStatus().equals("finished")
				|| taskModel.getStatus().equals("finishing")
				|| taskModel.getStatus().equals("waiting")) {
			holder.percent.setText(" ");
		} else {
			holder.percent.setText(String.format("%.1f %%", percent));
		}

		// The listener is replaced on every bind because rows are recycled. The listener captures
		// this position's taskModel, so the menu always acts on the task now shown in the row.
		holder.optionBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The menu is built at tap time from the task's current status, so entries match
				// the latest data rather than the data at bind time.
				QuickAction quickAction = genQuickActionByStatus(taskModel);
				if (quickAction == null) {
					return;
				}
				quickAction
						.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

							@Override
							public void onItemClick(QuickAction source,
									int pos, int actionId) {
								switch (actionId) {
								case Common.OPTION_RESUME: // resume
									viewListener.onResumeTask(taskModel,
											taskModel.getId());
									break;
								case Common.OPTION_PAUSE: // pause
									viewListener.onPauseTask(taskModel,
											taskModel.getId());
									break;
								case Common.OPTION_FORCE_COMPLETE: // force complete
									// Force-complete goes through a confirmation dialog titled
									// with the question and showing the task title. The listener
									// is called only from the "yes" button, and "no" has no
									// listener.
									new CustomAlertDialog.Builder(
											getContext())
											.setTitle(
													R.string.str_force_complete_confirm)
											.setMessage(taskModel.getTitle())
											.setPositiveButton(
													R.string.str_yes,
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															viewListener.onFroceCompleteTask(
																	taskModel,
																	taskModel.getId());

														}
													})
											.setNegativeButton(
													R.string.str_no,
													null)
											.show();
									break;
								case Common.OPTION_DELETE: // delete
									// Deletion is confirmed the same way as force-complete. Only
									// "yes" calls onDeleteTask.
									new CustomAlertDialog.Builder(
											getContext())
											.setTitle(
													R.string.str_remove_task_confirm)
											.setMessage(taskModel.getTitle())
											.setPositiveButton(
													R.string.str_yes,
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															viewListener
																	.onDeleteTask(
																			taskModel,
																			taskModel
																					.getId());

														}
													})
											.setNegativeButton(
													R.string.str_no,
													null)
											.show();
									break;

								case Common.OPTION_CHANGE_TASK_DEST: // change task destination
									String taskDestination = taskModel
											.getDownloadDest();
									boolean isEmule = taskModel.getType()
											.equalsIgnoreCase(
													"emule");
									// The destination passed on always starts with a slash, for
									// example "downloads" becomes "/downloads". The eMule flag
									// comes from a case-insensitive type check.
									if (taskDestination.startsWith("/") == false) {
										taskDestination = "/"
												+ taskDestination;
									}
									viewListener.onEditDestination(taskModel,
											isEmule, taskDestination);
									break;
								case Common.OPTION_CAPTCHA: // enter captcha
									viewListener.onEnterCaptcha(taskModel,
											taskModel.getId());
									break;
								default:
									break;
								}
							}

						});
				quickAction
						.setOnDismissListener(new QuickAction.OnDismissListener() {
							@Override
							public void onDismiss() {
								// DO nothing
							}
						});

				quickAction
						.setAnimStyle(2);
				quickAction.show(v);
			}

		});

		return v;
	}

	/**
	 * Builds the options menu for one task, or returns null for a null task, in which case the
	 * click handler shows nothing. Entries are added in a fixed order: resume or pause, captcha,
	 * force complete, delete, then change destination.
	 */
	private QuickAction genQuickActionByStatus(TaskModel taskModel) {
		if (taskModel == null) {
			return null;
		}

		Common.TaskStatus status = taskModel.getStatusCode();

		ActionItem resumeIcon = new ActionItem(
				Common.OPTION_RESUME,
				context.getString(R.string.str_resume));
		ActionItem pauseIcon = new ActionItem(
				Common.OPTION_PAUSE,
				context.getString(R.string.str_pause));
		ActionItem forceCompleteIcon = new ActionItem(
				Common.OPTION_FORCE_COMPLETE,
				context.getString(R.string.str_force_complete));
		ActionItem deleteIcon = new ActionItem(
				Common.OPTION_DELETE,
				context.getString(R.string.str_delete));
		ActionItem changeDestinationIcon = new ActionItem(
				Common.OPTION_CHANGE_TASK_DEST,
				context.getString(R.string.str_change_task_dest));
		ActionItem enterCaptchaIcon = new ActionItem(
				Common.OPTION_CAPTCHA,
				context.getString(R.string.str_enter_captcha));

		QuickAction quickAction = new QuickAction(context, LinearLayout.VERTICAL);

		// Add resume/pause icons based on task's status
		if (status == Common.TaskStatus.TASK_STATUS_ERROR
				|| status == Common.TaskStatus.TASK_STATUS_PAUSED
				|| (status == Common.TaskStatus.TASK_STATUS_FINISHED && taskModel
						.getType().equalsIgnoreCase("bt"))) {
			quickAction.addActionItem(resumeIcon);
		}

		// Pause is offered only for the queued and active statuses listed here. A task never gets
		// both resume and pause.
		if (status == Common.TaskStatus.TASK_STATUS_FILEHOSTING_WAITING
				|| status == Common.TaskStatus.TASK_STATUS_WAITING
				|| status == Common.TaskStatus.TASK_STATUS_HASH_CHECKING
				|| status == Common.TaskStatus.TASK_STATUS_PRE_SEEDING
				|| status == Common.TaskStatus.TASK_STATUS_SEEDING
				|| status == Common.TaskStatus.TASK_STATUS_DWONLOADING) {
			quickAction.addActionItem(pauseIcon);
		}
		
		// support enter captcha
		if (status == Common.TaskStatus.TASK_STATUS_CAPTCHA_NEED) {
			quickAction.addActionItem(enterCaptchaIcon);			
		}

		// emule tasks can't be force-completed
		long sizeTotal = 0;
		long sizeDownloaded = 0;

		// Sizes are parsed the same way as in getView. A parse failure zeroes the total, which
		// keeps force-complete off the menu.
		try {
			sizeTotal = Long.parseLong(taskModel.getSizeTotal());
			sizeDownloaded = Long.parseLong(taskModel.getSizeDownloaded());
			
		} catch (NumberFormatException e) {
			// Failed to parse total size or downloaded size
			sizeTotal = 0;
		}		
				
		// Force-complete needs partial progress on a non-eMule task. For example, 400 of 1000
		// bytes qualifies, but 0 of 1000, 1000 of 1000, or any eMule task does not.
		if (!taskModel.getType().equalsIgnoreCase("emule") 
				&& sizeTotal > 0 && sizeDownloaded > 0 && sizeTotal != sizeDownloaded) {
			quickAction.addActionItem(forceCompleteIcon);
		}		
		
		// Delete is added whatever the task's status, so a non-null task's menu is never empty.
		quickAction.addActionItem(deleteIcon);

		// Whether the destination can be changed is left entirely to
		// Utils.canEditDownloadDestination.
		if (Utils.canEditDownloadDestination(taskModel)) {
			quickAction.addActionItem(changeDestinationIcon);
		}

		return quickAction;
	}

	private class ViewHolder {
		ImageView statusImage;
		TextView taskName;
		TextView statusText;

		TextView size;
		ProgressBar progress;
		TextView percent;

		ImageView optionBtn;
	}

}
