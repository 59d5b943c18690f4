/*
 * Shared singleton holding three lists that describe one task's details: general info pairs,
 * transfer info pairs and file models. Each setter replaces its whole list with the caller's list
 * and dispatches its own event name (GENERAL_UPDATED, TRANSFER_UPDATED or FILE_UPDATED) with no
 * id. The getters return the live lists, so edits made through them send no event.
 */
package com.zalvono.DSdownload.models;

import android.util.Pair;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.events.EventDispatcher;
import com.zalvono.DSdownload.events.ListItemEvent;

import java.util.ArrayList;
import java.util.List;

public class TaskDetailModel extends EventDispatcher {

	public static class ChangeEvent extends ListItemEvent {

		/**
		 * Int codes 0 to 2 name the same three sections as the string event names below; the
		 * ChangeEvent(int) constructor accepts such an id.
		 */
		public static final int GENERAL_UPDATE  = 0;
		public static final int TRANSFER_UPDATE = 1;
		public static final int FILE_UPDATE     = 2;
		
		public static final String GENERAL_UPDATED = "detailUpdated";
		public static final String TRANSFER_UPDATED = "transferUpdated";
		public static final String FILE_UPDATED = "fileUpdated";

		public ChangeEvent(String name) {
			super(name);
			
		}
		
		public ChangeEvent(String name, String id) {
			super(name, id);
		}
		
		public ChangeEvent(int id) {
			super(id);
		}
	}
	
	private static TaskDetailModel instance;
	
	private List<GeneralInfoPair> generalList = new ArrayList<GeneralInfoPair>();
	
	public List<GeneralInfoPair> getGeneralList() {
		return generalList;
	}

	public void setGeneralList(List<GeneralInfoPair> _generalList) {
		generalList = _generalList;
		notifyChange(ChangeEvent.GENERAL_UPDATED);
	}
	
	private List<TransferInfoPair> transferList = new ArrayList<TransferInfoPair>();
	
	public List<TransferInfoPair> getTransferList() {
		return transferList;
	}

	public void setTransferList(List<TransferInfoPair> _transferList) {
		transferList = _transferList;
		notifyChange(ChangeEvent.TRANSFER_UPDATED);
	}
	
	private List<FileModel> fileList = new ArrayList<FileModel>();
	
	public List<FileModel> getFileList() {
		return fileList;
	}

	public void setFileList(List<FileModel> _fileList) {
		fileList = _fileList;
		notifyChange(ChangeEvent.FILE_UPDATED);
	}

	
	private TaskDetailModel() {
		
	}
	
	public static TaskDetailModel getInstance() {
		if (instance == null) 
			instance = new TaskDetailModel();
		return instance;
	}
	
	/**
	 * Pairs a Common.GeneralInfo key with a value of any type; android.util.Pair keeps both in
	 * final first and second fields, so changing a pair means replacing it.
	 */
	public static class GeneralInfoPair extends Pair<Common.GeneralInfo, Object> {

		public GeneralInfoPair(Common.GeneralInfo first, Object second) {
			super(first, second);
		}
	}
	
	public static class TransferInfoPair extends Pair<Common.TransferInfo, Object> {

		public TransferInfoPair(Common.TransferInfo first, Object second) {
			super(first, second);
		}
	}
    
    private void notifyChange(String name) {
        dispatchEvent(new ChangeEvent(name));
    }
	
}
