package com.zalvono.DSdownload.models;

import com.zalvono.DSdownload.events.EventDispatcher;
import com.zalvono.DSdownload.events.ListItemEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A list model to manage stored tasks. 
 */
public class TaskListModel extends EventDispatcher {
	/**
	 * The constructor is private, so getInstance is the only way to obtain this model.
	 */
	private static TaskListModel instance;
	
	private long totalDownload = 0;
	private long totalUpload = 0;
	private long emuleTotalDownload = 0;
	private long emuleTotalUpload = 0;
	private List<TaskModel> taskList;
	/**
	 * Null until the first setFilterType, since the constructor leaves it unset.
	 */
	private FilterType mFilterType;
	public static enum FilterType{
		ALL,DOWNLOADING,FINISHED,ACTIVE,INACTIVE,STOPPED
	}
	
	/**  customized event class, enabling additional data retrieval */
	public static class ChangeEvent extends ListItemEvent {
		public static final String TOTAL_DOWNLOAD_CHANGED = "totalDownloadChanged";
		public static final String TOTAL_UPLOAD_CHANGED = "totalUploadChanged";
		
		public static final String EMULE_TOTAL_DOWNLOAD_CHANGED = "emuleTotalDownloadChanged";
		public static final String EMULE_TOTAL_UPLOAD_CHANGED = "emuleTotalUploadChanged";
		
		public static final String TASK_LIST_CHANGED = "taskListChanged";
		public static final String TASK_UPDATED = "taskUpdated";
		
		public static final String FILTER_TYPE_CHANGED = "filterTypeChanged";	
		
		public ChangeEvent(String type) {
			super(type);
		}
		
		public ChangeEvent(String type, String id) {
			super(type, id);
		}
	}
	
	private TaskListModel() {
		this.taskList = new ArrayList<TaskModel>();
	}
	
	/**     
	 * @return the current total download rate
	 */
	public long getTotalDownload() {
		return totalDownload;
	}
	
	/**
	 * Set the current total download rate
	 * @param downloadRate the new download rate
	 */
	public void setTotalDownload(long downloadRate) {
		// An event fires only on an actual change. The other rate setters below follow the same
		// rule, so setting the same rate again is silent.
		if (this.totalDownload != downloadRate) {
			this.totalDownload = downloadRate;
			notifyChange(ChangeEvent.TOTAL_DOWNLOAD_CHANGED);
		}
	}
	
	/**     
	 * @return the current total upload rate
	 */
	public long getTotalUpload() {
		return totalUpload;
	}
	
	/**
	 * Set the current total upload rate
	 * @param uploadRate the new upload rate
	 */
	public void setTotalUpload(long uploadRate) {
		if (this.totalUpload != uploadRate) {
			this.totalUpload = uploadRate;
			notifyChange(ChangeEvent.TOTAL_UPLOAD_CHANGED);
		}
	}
	
	/**     
	 * @return the current total emule download rate
	 */
	public long getEmuleTotalDownload() {
		return emuleTotalDownload;
	}
	
	/**
	 * Set the current emule total download rate
	 * @param downloadRate the new emule download rate
	 */
	public void setEmuleTotalDownload(long downloadRate) {
		if (this.emuleTotalDownload != downloadRate) {
			this.emuleTotalDownload = downloadRate;
			notifyChange(ChangeEvent.EMULE_TOTAL_DOWNLOAD_CHANGED);
		}
	}
	
	/**     
	 * @return the current total emule upload rate
	 */
	public long getEmuleTotalUpload() {
		return emuleTotalUpload;
	}
	
	/**
	 * Set the current total emule upload rate
	 * @param uploadRate the new emule upload rate
	 */
	public void setEmuleTotalUpload(long uploadRate) {
		if (this.emuleTotalUpload != uploadRate) {
			this.emuleTotalUpload = uploadRate;
			notifyChange(ChangeEvent.EMULE_TOTAL_UPLOAD_CHANGED);
		}
	}
	
	/**     
	 * @return the current list of tasks
	 */
	public List<TaskModel> getTasks() {
		return taskList;
	}
	
	/**
	 * Replace current task list. 
	 * @param taskList a new list of tasks
	 */
	public void setTasks(List<TaskModel> taskList) {
		// Stored as given, not copied, so later edits by the caller show through without a new
		// event.
		this.taskList = taskList;
		notifyChange(ChangeEvent.TASK_LIST_CHANGED);
	}
	
	/**
	 * Update existing task or add new task to the end of list. 
	 * @param task a new task instance, either just created or modified
	 */
	public void updateTask(TaskModel task) {
		if (taskList == null) return;	//Error: caller does not make sure task list is created before calling this method
		
		// The task is found by its id alone, so a changed version replaces the listed one. An
		// unchanged one (TaskModel.equals) returns early below.
		int index = -1;
		for (int i = 0; i < taskList.size() && index < 0; i++) {
			if (taskList.get(i).getId().equals(task.getId())) index = i;
		}
		if (index >= 0) {
			TaskModel currentTask = taskList.get(index);
			// Equal data is a no-op, and no event fires.
			if (currentTask != null && currentTask.equals(task)) return;	//Error: caller does not check to make sure the given data contains change
			taskList.set(index, task);
		} else {
			taskList.add(task);		
		}
		
		// The event carries the task id, unlike the list-wide events.
		notifyChange(ChangeEvent.TASK_UPDATED, task.getId());
	}
	
	/**
	 * Delete specified task from list.
	 * @param index the position of the task in the list
	 */
	public void deleteTask(int index) {
		// A negative index means not found: nothing is removed and no event fires.
		if (index < 0) return;  //Not found

		taskList.remove(index);
		notifyChange(ChangeEvent.TASK_LIST_CHANGED);
	}
	
	/**
	 * Clear current task list.
	 */
	public void clearTasks() {
		taskList.clear();
		notifyChange(ChangeEvent.TASK_LIST_CHANGED);
	}
	
	public FilterType getFilterType() {
		return mFilterType;
	}
	public void setFilterType(FilterType filterType) {
		// The first call with any non-null type fires FILTER_TYPE_CHANGED, because the field
		// starts as null.
		if(mFilterType !=filterType ){
			mFilterType = filterType;
			notifyChange(ChangeEvent.FILTER_TYPE_CHANGED);
		}
	}
	/**
	 * Get the single instance of TaskListModel.
	 * @return the current instance of this model
	 */
	public static TaskListModel getInstance() {
		if (instance == null) {
			instance = new TaskListModel();
		}
		return instance;
	}
	
	/**
	 * Notify observers of specified type of list change.
	 * @param type the type of list change
	 */
	private void notifyChange(String type) {
		ChangeEvent event = new ChangeEvent(type);
		dispatchEvent(event);
	}
	private void notifyChange(String type, String id) {
		ChangeEvent event = new ChangeEvent(type, id);
		dispatchEvent(event);
	}
}
