package com.zalvono.DSdownload.models;

import com.zalvono.DSdownload.events.EventDispatcher;
import com.zalvono.DSdownload.events.ListItemEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A list model to manage stored task files. 
 */
public class TaskFilesModel extends EventDispatcher {
	/**
	 * Created lazily on first use. TaskFileModel.compareTo reads its sort type from this instance.
	 */
	private static TaskFilesModel instance;
	private List<TaskFileModel> taskList;
	private String mTitle = "";
	private SortType sortType ;
	
	public static enum SortType {
		NAME, SIZE, PRIORITY, PROGRESS
	}
	
	public static class ChangeEvent extends ListItemEvent {
		public static final String TASK_FILES_LIST_CHANGED = "taskFilesListChanged";
		
		public ChangeEvent(String type) {
			super(type);
		}
		
		public ChangeEvent(String type, String id) {
			super(type, id);
		}
	}
	
	public TaskFilesModel() {
		this.taskList = new ArrayList<TaskFileModel>();
		sortType = SortType.NAME;
	}
	
	/**
	 * Get the single instance of TaskFilesModel.
	 * @return the current instance of this model
	 */
	public static TaskFilesModel getInstance() {
		if (instance == null) {
			instance = new TaskFilesModel();
		}
		return instance;
	}
	
	/**     
	 * @return the current list of task files
	 */
	public List<TaskFileModel> getTasks() {
		// Returns the live list, so callers that sort or edit it change the model without any
		// event.
		return taskList;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	/**
	 * Replace current task list. 
	 * @param taskList a new list of tasks
	 */
	public void setTasks(List<TaskFileModel> taskList) {
		// Stored as given, not copied, so later edits by the caller show through without a new
		// event.
		this.taskList = taskList;
		
		notifyChange(ChangeEvent.TASK_FILES_LIST_CHANGED);
	}
		
	/**
	 * Delete the task file from task file list.
	 */
	public void deleteTask(int index) {
		// A negative index means not found and is ignored. An index past the end still throws from
		// List.remove.
		if (index < 0) return;  //Not found

		taskList.remove(index);
		notifyChange(ChangeEvent.TASK_FILES_LIST_CHANGED);
	}
	
	/**
	 * Clear current task list.
	 */
	public void clearTasks() {
		taskList.clear();
		notifyChange(ChangeEvent.TASK_FILES_LIST_CHANGED);
	}
	
	
	public SortType getSortType(){
		return sortType;
	}
	
	/**
	 * No event is dispatched here. The new order applies the next time a list is sorted, e.g. in
	 * TaskFilesMultipleModel.getTasks.
	 */
	public void setSortType(SortType type){
		if (this.sortType != type){
			this.sortType = type;
		}
	}
	
	
	/**
	 * Notify observers of specified type of list change.
	 * @param type the type of list change
	 */
	private void notifyChange(String type) {
		ChangeEvent event = new ChangeEvent(type);
		dispatchEvent(event);
	}
}
