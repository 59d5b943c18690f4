package com.zalvono.DSdownload.models;

import com.zalvono.DSdownload.events.EventDispatcher;
import com.zalvono.DSdownload.events.ListItemEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Flattens several TaskFilesModel lists into one display list, with a header row before each
 * group. groupIndexs and groupSizes run parallel to taskLists and are rebuilt only by getTasks, so
 * the position-based methods below assume getTasks ran after the last setLists.
 */
public class TaskFilesMultipleModel extends EventDispatcher {
	private static TaskFilesMultipleModel instance; // 單例	
	private List<TaskFilesModel> taskLists;
	private List<TaskFileModel> tasks; // 所有顯示用 tasks ( 含 group header )
	private List<Integer> groupIndexs; // 儲存 header 所在的 index ,用於控制 group
	private List<Integer> groupSizes;  // 儲存各 group 的實際項目數量
	
	protected int mMarkedItemSum = 0; //儲存目前被選取項目的總數
	private boolean mIsFilesMultiple = false;
	
	
	/**  customized event class, enabling additional data retrieval */
	public static class ChangeEvent extends ListItemEvent {
		public static final String TASK_FILES_MULTIPLE_CHANGED = "taskFilesMultipleChanged";
		public ChangeEvent(String type) {
			super(type);
		}
		public ChangeEvent(String type, String id) {
			super(type, id);
		}
	}
	
	/**
	 * Get the single instance of TaskFilesMultipleModel.
	 * @return the current instance of this model
	 */
	public static TaskFilesMultipleModel getInstance() {
		if (instance == null) {
			instance = new TaskFilesMultipleModel();
		}
		return instance;
	}
	
	public TaskFilesMultipleModel() {
		taskLists = new ArrayList<TaskFilesModel>();
		tasks = new ArrayList<TaskFileModel>();
		groupIndexs= new ArrayList<Integer>();
		groupSizes =new ArrayList<Integer>(); 
	}



	public int getMarkedItemSum() {
		return mMarkedItemSum;
	}
	
	/**
	 * 是否選擇多個項目？=> 若是,代表聯集去除 Torrent 後多個 group 的 TaskFilesModel
	 */
	public boolean isFilesMultiple() {
		return mIsFilesMultiple;
	}

	public void setIsFilesMultiple(boolean isFilesMultiple) {
		mIsFilesMultiple = isFilesMultiple;
}






	/** notifyChange **/
	private void notifyChange(String type) {
		ChangeEvent event = new  ChangeEvent(type);
		dispatchEvent(event);
	}
	
	
	/**
	 * 取得所有 TaskFilesModel
	 * @return the total list of task files
	 */
	public List<TaskFilesModel> getLists() {
		return taskLists;
	}
	
	/**
	 * Replace current task list. 
	 * @param lists a new list of tasks
	 */	
	public void setLists(List<TaskFilesModel> lists) {
		this.taskLists =lists;
		notifyChange(ChangeEvent.TASK_FILES_MULTIPLE_CHANGED);
	}
	
	
	
	public List<TaskFileModel> getTasks(){
		
		//===  initialize 
		groupIndexs.clear();
		groupSizes.clear();
		tasks.clear();
		
		List<TaskFileModel> result = new ArrayList<TaskFileModel>();	
		// Example: groups of 3 and 2 files give headers at 0 and 4, files at 1-3 and 5-6, and
		// seven rows in all.
		int groupStart = 0;  //紀錄 group 的起始位置
		List<TaskFileModel> tempTasks; // 暫存 group 的 task list
		
		for (TaskFilesModel taskFilesModel : taskLists) {
			//以 title 包入 new group 物件 , 現在只有 title 與 header 兩中實作屬性的
			TaskFileModel group = new TaskFileModel();
			group.setName(taskFilesModel.getTitle()); 
			group.setHeader(true);
			groupIndexs.add(groupStart); // 記葉 group 實際起始的 index位置
			result.add(group);  
			
			tempTasks = taskFilesModel.getTasks(); // 抓出每次 group 的資料
			// Sorts each group's own list in place, using the shared TaskFilesModel sort type.
			Collections.sort(tempTasks); // sort by torrent model"s sort type...
			groupSizes.add(tempTasks.size());
			result.addAll(tempTasks); // 把 group 的資料加入 result
			
			// One row for the header plus one per file.
			groupStart += 1 + tempTasks.size(); // 更新下次起始的 index 位置 
		}
		// Positions passed to the methods below refer to this list.
		this.tasks  = result;
		return result;  // 回傳
	}
	
	/**
	 * The marked count is reset as well, since the marked rows are gone.
	 */
	public void clearTasks() {
		taskLists.clear();

		groupIndexs.clear();
		groupSizes.clear();
		tasks.clear();
		mMarkedItemSum = 0;
		notifyChange(ChangeEvent.TASK_FILES_MULTIPLE_CHANGED);
	}

	public boolean isHeader(int position){
		boolean result = false;
		//為 group 的項目 , 為 group 的起始位置
		if( position >=0 &&  position <=  tasks.size()  ){
			if (groupIndexs.contains(position)){
				result =  true;
			}
		}
		return result;
	}


	/** 若為 group 傳回 index, 非則傳回 -1 **/
	public int getGroup(int position){
		int result = -1;
		if (groupIndexs.contains(position)) {
			// The group number, e.g. position 4 in the example above gives group 1.
			result = groupIndexs.indexOf(position); // 為 group 第幾個 index
		}
		return result;
	}


	public int getGroupPosition(int group){
		return groupIndexs.get(group);
	}

	public String getGroupTitle(int group){
		return taskLists.get(group).getTitle();
	}


	/** 設定 選取項目 ( marked) ,若是 header 改呼叫 toggleGroupMarked **/
	public void setItemMarked(int position , boolean marked){
		TaskFileModel model = tasks.get(position); 
		// For a header, marked is ignored and the whole group is toggled.
		if (model.isHeader()) {
			int group = getGroup(position);
			toggleGroupMarked(group); // 除點選 header ... 若是要改呼叫 toggleGroupMarked
			return;
		}

		// 不是 header
		// The count moves only when the row's state actually flips.
		if (model.isMarked() == marked) return;
		model.setMarked(marked);
		if( marked){
			mMarkedItemSum ++;
		}else{
			mMarkedItemSum --;
		}

	}


	/** toggle group , 該 group 全選或全不選**/
	public void toggleGroupMarked(int group){
		// If any file in the group is unmarked, all get marked. Only when all are marked are they
		// all cleared. An empty group counts as fully selected, so toggling it does nothing.
		boolean isSelectAll = !isGroupSelectAll(group);
		int index = groupIndexs.get(group); //group index
		int groupSize = groupSizes.get(group);

		TaskFileModel model;
		for (int i = 0; i< groupSize; i++) {
			model = tasks.get(index+i+1); 
			// The count moves only for rows whose state actually flips.
			if(model.isMarked()!= isSelectAll) {//如果狀態不同
				if (isSelectAll) {
					mMarkedItemSum++;
				} else {
					mMarkedItemSum--;
				}
				model.setMarked(isSelectAll);
			}
		}
	}
	
	/** 全選所有項目 **/
	public void markAllItem(boolean marked){
		// Sets the count outright: every non-header row when marking, zero when clearing.
		int count = 0;
		for (TaskFileModel taskFileModel : tasks) {
			if (taskFileModel.isHeader()) {
				continue;
			}
			taskFileModel.setMarked(marked);
			if (marked) {
				count++;
			}
		}
		mMarkedItemSum = count;
	}



	/** 該 group 是否存在 全選項目。
	 * @param group
	 */
	public boolean isGroupSelectAll(int group){
		// An out-of-range group gives false. An empty group gives true.
		boolean result = true;
		if (group >=0 &&  group < groupIndexs.size()) {
			int index = groupIndexs.get(group); // group 起始項目的 index 
			int groupSize = groupSizes.get(group);
			TaskFileModel model;
			for (int i = 0; i<groupSize; i++) {
				model = tasks.get(index+i+1); //修正起始位置
				if (model.isMarked()==false) {
					result = false;
					break;
				}
			}
		}else{
			result  = false;
		}
		return result;
	}


	public List<List<Integer>> getMarkedIds(){
		// One inner list per group, in group order and empty when nothing in that group is marked,
		// so the outer index matches the taskLists index.
		List<List<Integer>> result = new ArrayList<List<Integer>>(); // 外層每一陣列是一個 group

		int groupLength = groupIndexs.size();
		for (int i = 0; i< groupLength; i++) {
			int index = groupIndexs.get(i);
			int groupSize = groupSizes.get(i);
			List<Integer> group = new ArrayList<Integer>();


			for (int j = 0; j< groupSize; j++) {
				TaskFileModel model = tasks.get(index+j+1);
				if (model.isMarked()) {
					group.add( model.getId());
				}
			}
			result.add(group);
		}
		return result;
	}



}
