/*
 * Displays a task's details as a sectioned list of header rows and item rows built from TaskDetail
 * objects in a shared list. Each row's view type is the detail type's getValue(), which getView
 * matches against the TYPE_* constants to pick one of three layouts; plain items and destination
 * items share a layout. An item row gets a bottom background when it ends a section, and it shows
 * a divider unless it sits directly below a header. Files rows forward clicks to the listener's
 * onOpenTaskFilesFragment. Callers fill the list with addHeader and addDetail and empty it with
 * removeAll.
 */
package com.zalvono.DSdownload.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.views.TaskDetailView;

import java.util.List;

public class TaskDetailListAdapter extends ArrayAdapter<TaskDetail>{
	private static final String TAG = "TaskDetailListAdapter";
	private final Context context;
	private List<TaskDetail> details;
	private TaskDetailView.ViewListener viewListener;
	
	/**
	 * These numbers must equal the values returned by TasKDetailType.getValue(), because
	 * getItemViewType returns that value and getView switches on these constants.
	 */
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;
	private static final int TYPE_ITEM_DESTINATION = 2;
	private static final int TYPE_ITEM_FILES = 3;
	/**
	 * This is the highest type plus one, so 4. ListView requires every getItemViewType result to
	 * lie in 0 to getViewTypeCount()-1.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_ITEM_FILES + 1;
	
	/**
	 * Only the fields that exist in the row's layout are filled: header rows set just name, files
	 * rows have no subValue or divider, and item rows have no optionBtn or click_layout.
	 */
	private class ViewHolder {
		public RelativeLayout layout;
		public TextView name;
		public TextView value;
		public TextView subValue;
		public ImageView divider;
		public ImageView optionBtn;
		public LinearLayout click_layout;
	}
	
	public TaskDetailListAdapter(Context context, List<TaskDetail> tasks) {
	    super(context, R.layout.item_task_detail, tasks);
	    this.context = context;
	    this.details = tasks;
	}
	
	public void setViewListener(TaskDetailView.ViewListener listener) {
		this.viewListener = listener;
	}
	
	/**
	 * Returns the new header's index: with 3 entries already present, the header lands at index 3.
	 * The setType call repeats what the one-argument constructor already sets.
	 */
	public int addHeader(String name) {
		TaskDetail detail = new TaskDetail(name);
		detail.setType(Common.TasKDetailType.TASK_DETAIL_HEADER);
		details.add(detail);
		return details.size() - 1;
	}
	
	public void addDetail(TaskDetail taskDetail) {
		details.add(taskDetail);
	}
	
	
	/**
	 * Replaces the reference that getCount, getItem and getView read, so they use the new list
	 * from then on.
	 */
	public void addDetails(List<TaskDetail> details) {
		this.details = details;
	}
	
	/**
	 * A null entry counts as not a header.
	 */
	public boolean isHeader(int position) {
		TaskDetail detail = details.get(position);
		if (detail == null)
			return false;
		if (detail.getType() == Common.TasKDetailType.TASK_DETAIL_HEADER)
			return true;
		else
			return false;
	}
	
	/**
	 * Clears the list in place, so any caller holding the same list object also sees it emptied.
	 */
	public void removeAll() {
		details.clear();
	}

	@Override
	public int getItemViewType(int position) {
		return details.get(position).getType().getValue();
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}
	
	@Override
	public int getCount() {
		return details.size();
	}

	@Override
	public TaskDetail getItem(int position) {
		return details.get(position);
	}

	/**
	 * The id is the position itself, so an id changes whenever entries are inserted or removed
	 * before it.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		LayoutInflater inflater = LayoutInflater.from(context);
		int type = getItemViewType(position);
		// Because several view types are reported, ListView only passes back a convertView that
		// was inflated for the same type, so the cached holder matches the layout chosen here.
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
				case TYPE_HEADER:
					convertView = inflater.inflate(R.layout.item_task_detail_header, null);
					holder.name = (TextView) convertView.findViewById(R.id.task_detail_header);
					break;
					
				case TYPE_ITEM:
				case TYPE_ITEM_DESTINATION:
					convertView = inflater.inflate(R.layout.item_task_detail, null);
					holder.layout = (RelativeLayout) convertView.findViewById(R.id.detail_layout);
					holder.name = (TextView) convertView.findViewById(R.id.name);
					holder.value = (TextView) convertView.findViewById(R.id.value);
					holder.subValue = (TextView) convertView.findViewById(R.id.sub_value);
					holder.divider = (ImageView) convertView.findViewById(R.id.divider);
					break;
					
				case TYPE_ITEM_FILES:
					convertView = inflater.inflate(R.layout.item_task_detail_files, null);
					holder.layout = (RelativeLayout) convertView.findViewById(R.id.detail_layout);
					holder.click_layout = (LinearLayout) convertView.findViewById(R.id.click_layout);
					holder.name = (TextView) convertView.findViewById(R.id.name);
					holder.value = (TextView) convertView.findViewById(R.id.value);
					holder.optionBtn = (ImageView) convertView.findViewById(R.id.options_btn);
					break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final TaskDetail detail = details.get(position);
		int layoutResource = R.drawable.bg_column_content;
		
		
		switch (type) {
			case TYPE_HEADER:
				holder.name.setText(detail.getName());
				
				break;
			case TYPE_ITEM:
			case TYPE_ITEM_DESTINATION:
				// An item ends its section when it is the last entry or the next entry is a
				// header. With 5 entries, position 4 gets the bottom background, and so does
				// position 2 when index 3 is a header; all other items keep the column-content
				// background.
				int size = details.size();
				if (position == size -1) {
					layoutResource = R.drawable.bg_column_bottom;
				} else if(position != size -1 && details.get(position + 1).getType() == Common.TasKDetailType.TASK_DETAIL_HEADER) {
					layoutResource = R.drawable.bg_column_bottom;
				}
				
				holder.layout.setBackgroundResource(layoutResource);
				holder.name.setText(detail.getName());
				
				holder.value.setText(detail.getValue());
				
				// Only the status value may wrap to several lines. The check compares the name
				// with the localized status string, so it depends on the detail's name text.
				if (detail.getName().equals(context.getString(R.string.str_status))){
					holder.value.setSingleLine(false);
				} else {
					holder.value.setSingleLine(true);
				}
				
				int colorResId = detail.getValueColorResId();
				// The color resource id, gray unless a constructor was given another, is resolved
				// to an actual color here.
				holder.value.setTextColor(context.getResources().getColor(colorResId));
				
				holder.subValue.setText(detail.getSubValue());
				
				//if HEADER position is next to ITEM position ,do not show divider
				if (details.get(position - 1).getType() == Common.TasKDetailType.TASK_DETAIL_HEADER){
					holder.divider.setVisibility(View.GONE);
				} else {
					holder.divider.setVisibility(View.VISIBLE);
				}
				break;
			case TYPE_ITEM_FILES:	
				holder.name.setText(detail.getName());
				
				holder.value.setText(detail.getValue());
				
				// The option button and the row's click area both open the files screen, and both
				// listeners are reattached on every bind.
				holder.optionBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						viewListener.onOpenTaskFilesFragment();
					
					}
				});
				
				
				holder.click_layout.setOnClickListener(new View.OnClickListener() {
					
							@Override
							public void onClick(View v) {
								viewListener.onOpenTaskFilesFragment();
								
							}
						});
				break;
		}
		
		return convertView;
	}
	
}
