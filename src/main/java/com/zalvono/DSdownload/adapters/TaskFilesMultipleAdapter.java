/*
 * Adapts a flat list of file entries into a list view whose rows are either group headers or
 * selectable file rows. TaskFilesMultipleModel is fetched as a shared singleton and decides which
 * positions are headers and which group a header belongs to. It also holds the marked state. The
 * mark, toggle and mark-all methods change that model and then call notifyDataSetChanged(), so
 * getView redraws each row's check icon and each header's select or deselect label. Row data
 * itself comes from the adapter's own task list, which setTaskFiles can replace.
 */
package com.zalvono.DSdownload.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.models.TaskFileModel;
import com.zalvono.DSdownload.models.TaskFilesMultipleModel;
import com.zalvono.DSdownload.views.TaskFilesView;
import com.zalvono.DSdownload.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class TaskFilesMultipleAdapter extends ArrayAdapter<TaskFileModel> {
	private static final String TAG = TaskFilesMultipleAdapter.class.getSimpleName();

	// Display type of item
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;
	/**
	 * Two row layouts exist, header and file item, so the view type count is one past the highest
	 * type value.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_ITEM + 1;

	private final Context context;
	/**
	 * Held separately from the superclass copy so that getCount, getItem and getView read whatever
	 * list setTaskFiles last supplied.
	 */
	private List<TaskFileModel> tasks;
	/**
	 * Shared singleton that owns header positions, groups and marked state. The adapter only
	 * forwards calls to it and redraws.
	 */
	private TaskFilesMultipleModel modelMultiple;

	private TaskFilesView.ViewListener viewListener;

	// items marked
	protected int mMarkedItemSum = 0;

	public TaskFilesMultipleAdapter(Context context, List<TaskFileModel> tasks) {
		super(context, R.layout.item_task, tasks);
		this.context = context;
		modelMultiple = TaskFilesMultipleModel.getInstance();
		this.tasks = tasks;
	}

	/**
	 * Only swaps the reference and does not refresh, so the caller must call
	 * notifyDataSetChanged() for the list view to show the new entries.
	 */
	public void setTaskFiles(List<TaskFileModel> tasks) {
		this.tasks = tasks;
	}

	public void setViewListener(TaskFilesView.ViewListener viewListener) {
		this.viewListener = viewListener;
	}

	@Override
	public int getCount() {
		return tasks.size();
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// getView compares this value against TYPE_HEADER and TYPE_ITEM. The enum values must
		// therefore equal those constants for a row layout to be inflated.
		if (modelMultiple.isHeader(position)) {
			return Common.TasKFileType.TASK_FILE_HEADER.getValue();
		} else {
			return Common.TasKFileType.TASK_FILE_ITEM.getValue();
		}
	}

	@Override
	public TaskFileModel getItem(int position) {
		return tasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id is only meaningful while the list order stays
		// unchanged.
		return position;
	}

	/**
	 * set item marked by position
	 * 
	 * @param position
	 *            : item's position
	 * @param val
	 *            : true for mark and false for unmark
	 */
	public void setItemMarked(int position, boolean val) {
		modelMultiple.setItemMarked(position, val);
		notifyDataSetChanged();
	}

	/**
	 * toggle the group's marked state
	 * 
	 * @param groupPosition
	 */
	public void toggleGroupMarked(int groupPosition) {
		// The model flips the marks of every item in the group. The redraw then updates both the
		// items' check icons and the header's select or deselect text.
		modelMultiple.toggleGroupMarked(groupPosition);
		notifyDataSetChanged();
	}

	/**
	 * mark all items
	 * 
	 * @param val
	 */
	public void markAllItem(boolean val) {
		modelMultiple.markAllItem(val);
		notifyDataSetChanged();
	}

	/**
	 * get the number of item with marked
	 */
	public int getMarkedItemCount() {
		return modelMultiple.getMarkedItemSum();
	}

	/**
	 * clear all tasks
	 */
	@Override
	public void clear() {
		// Clears the data held by the shared model, not the adapter's own task list.
		modelMultiple.clearTasks();
	}

	/**
	 * get the checkbox-marked items' id
	 */
	public List<Integer> getMarkedIds() {
		List<Integer> res = new ArrayList<Integer>();

		// Reads the marked flag stored on each entry, not the model's count, and keeps list order.
		// An empty list gives an empty result.
		for (TaskFileModel item : tasks) {
			if (item.isMarked()) {
				res.add(item.getId());
			}
		}
		return res;
	}

	/**
	 * get the none-checkbox-marked items' id
	 */
	public List<Integer> getUnMarkedIds() {
		List<Integer> res = new ArrayList<Integer>();

		for (TaskFileModel item : tasks) {
			if (!item.isMarked()) {
				res.add(item.getId());
			}
		}
		return res;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		final int type = getItemViewType(position);

		// A recycled view is reused only with the holder it was inflated with. This relies on the
		// list view recycling views per view type, so a header holder is never handed an item
		// position.
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(this.context);
			switch (type) {
			case TYPE_HEADER:
				convertView = inflater.inflate(R.layout.item_task_file_header,
						null);
				holder.task_file_name = (TextView) convertView
						.findViewById(R.id.task_file_name);
				holder.task_file_select = (TextView) convertView
						.findViewById(R.id.task_file_select);
				break;
			case TYPE_ITEM:
				convertView = inflater.inflate(R.layout.item_task_file, null);
				holder.bt_checkbtn = (ImageView) convertView
						.findViewById(R.id.bt_checkbtn);
				holder.task_file_name = (TextView) convertView
						.findViewById(R.id.task_file_name);
				holder.task_file_size = (TextView) convertView
						.findViewById(R.id.task_file_size);
				holder.subvalue = (TextView) convertView
						.findViewById(R.id.sub_value);
				holder.optionBtn = (ImageView) convertView
						.findViewById(R.id.options_btn);
				break;
			default:
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final TaskFileModel task = tasks.get(position);

		switch (type) {

		case TYPE_HEADER:
			holder.task_file_name.setText(task.getName());

			// The header's label reflects its group: "deselect" when every item in the group is
			// already selected, otherwise "select".
			int groupPosition = modelMultiple.getGroup(position);
			if (modelMultiple.isGroupSelectAll(groupPosition)) {
				holder.task_file_select.setText(context
						.getString(R.string.str_deselect));
			} else {
				holder.task_file_select.setText(context
						.getString(R.string.str_select));
			}

			break;
		case TYPE_ITEM:
			// Item rows hide the options button and always show the check icon. Both are set on
			// each bind, so a recycled row never keeps a previous state.
			holder.bt_checkbtn.setVisibility(View.VISIBLE);
			if (task.isMarked()) {
				holder.bt_checkbtn.setImageResource(R.drawable.bt_check);
			} else {
				holder.bt_checkbtn.setImageResource(R.drawable.bt_uncheck);
			}

			holder.task_file_name.setText(task.getName());
			// The size is formatted with 3 passed as the second argument, unlike the task list,
			// which uses the one-argument form.
			holder.task_file_size.setText(Utils.byteCountToDisplaySize(task
					.getSize(), 3));
			holder.subvalue.setText(task.getPriority());
			holder.optionBtn.setVisibility(View.GONE);
			break;

		}
		return convertView;
	}

	private class ViewHolder {
		// common
		TextView task_file_name;
		TextView task_file_size;
		ImageView optionBtn;

		// Item
		TextView subvalue;
		ImageView bt_checkbtn;

		// Header
		TextView task_file_select;
	}
}
