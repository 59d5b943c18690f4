package com.zalvono.DSdownload.adapters;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.R;

/**
 * One row of the task detail list. It is either a header with only a name, or an item with a
 * value, optional sub-value, value color and type. The type picks the row layout in
 * TaskDetailListAdapter.
 */
public class TaskDetail {
	private String name;
	private String value;
	private String subValue;
	private Common.TasKDetailType type;
	private int valueColorResId;
	
	public Common.TasKDetailType getType() {
		return type;
	}

	public void setType(Common.TasKDetailType type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getSubValue() {
		return subValue;
	}

	
	public int getValueColorResId() {
		return valueColorResId;
	}

	/**
	 * Header
	 * @param name 	name of the header
	 */
	public TaskDetail(String name) {
		// The header form leaves value and subValue null and valueColorResId 0.
		this.name = name;
		this.type = Common.TasKDetailType.TASK_DETAIL_HEADER;
	}
	
	/**
	 * Item
	 * @param name 	name of the item
	 * @param value	value of the item
	 */
	public TaskDetail(String name, String value) {
		// Items that are given no color use task_detail_value_gray. Items that are given no
		// sub-value get "".
		this(name, value, R.color.task_detail_value_gray, Common.TasKDetailType.TASK_DETAIL_ITEM);
	}
	
	/**
	 * Item
	 * @param name 	name of the item
	 * @param value	value of the item
	 */
	public TaskDetail(String name, String value, Common.TasKDetailType type) {
		this(name, value, R.color.task_detail_value_gray, type);
	}
	
	/**
	 * Item
	 * @param name 				name of the item
	 * @param value				value of the item
	 * @param valueColorResId	resource id of the color in values of the value 
	 */
	public TaskDetail(String name, String value, int valueColorResId) {
		this(name, value, valueColorResId, "", Common.TasKDetailType.TASK_DETAIL_ITEM);
	}
	
	/**
	 * Item
	 * @param name 				name of the item
	 * @param value				value of the item
	 * @param valueColorResId	resource id of the color in values of the value 
	 */
	public TaskDetail(String name, String value, int valueColorResId, Common.TasKDetailType type) {
		this(name, value, valueColorResId, "", type);
	}
	
	/**
	 * Item
	 * @param name 	name of the item
	 * @param value	value of the item
	 */
	public TaskDetail(String name, String value, String subValue) {
		this(name, value, R.color.task_detail_value_gray, subValue, Common.TasKDetailType.TASK_DETAIL_ITEM);
	}
	
	/**
	 * Item
	 * @param name 	name of the item
	 * @param value	value of the item
	 */
	public TaskDetail(String name, String value, 
			String subValue, Common.TasKDetailType type) {
		this(name, value, R.color.task_detail_value_gray, subValue, type);
	}
	
	
	/**
	 * Item
	 * @param name 				name of the item
	 * @param value				value of the item
	 * @param valueColorResId	resource id of the color in values of the value
	 * @param subValue			value shown below the item
	 * @param type				type of the item
	 */
	public TaskDetail(String name, String value, int valueColorResId, String subValue, Common.TasKDetailType type) {
		// Every item constructor chains down to this one, so the fields are set only here.
		this.name = name;
		this.value = value;
		this.valueColorResId = valueColorResId;
		this.subValue = subValue;
		this.type = type;
	}
	
}
