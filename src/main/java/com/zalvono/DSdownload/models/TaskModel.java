/*
 * Holds the state of one download task and announces changes to its listeners. The setters for
 * status, title, download speed, total size and downloaded size each dispatch a ChangeEvent of the
 * matching type on every call, even when the value has not changed; the other setters fire
 * nothing. Status is kept in two forms, a text and a Common.TaskStatus code, and each status
 * setter derives the other form so the two stay in step. TaskListModel uses equals to decide
 * whether an incoming task replaces the stored one.
 */
package com.zalvono.DSdownload.models;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.events.EventDispatcher;
import com.zalvono.DSdownload.events.SimpleEvent;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A model class for download task.
 */
public class TaskModel extends EventDispatcher {	
	
	/**
	 * Key used by TaskListModel.updateTask to find the listed task that this one replaces.
	 */
	private String id = null;
	private String status = null;
	/**
	 * Starts as TASK_STATUS_UNKNOWN while status is null; the two agree only after setStatus or
	 * setStatusCode has run.
	 */
	private Common.TaskStatus statusCode = Common.TaskStatus.TASK_STATUS_UNKNOWN;
	private String title = null;
	private long speedDownload = 0;
	private long speedUpload = 0;
	private String sizeTotal = "";
	private String sizeDownloaded = "";
	private String type = "";
	private String errorDetail = null;
	private int unzipProgress = -1;
	private String downlodDest;
	
	/**  customized event class, enabling additional data retrieval */
	public static class ChangeEvent extends SimpleEvent {
		/**
		 * Event type strings that listeners compare against. There is none for upload speed, type,
		 * error detail, unzip progress or destination, and their setters dispatch nothing.
		 */
		public static final String STATUS_CHANGED = "statusChanged";
		public static final String TITLE_CHANGED = "titleChanged";
		public static final String SIZE_TOTAL_CHANGED = "totalSizeChanged";
		public static final String SIZE_DOWNLOADED_CHANGED = "downloadSizeChanged";
		public static final String SPEED_DOWNLOAD_CHANGED = "downloadRateChanged";

		public ChangeEvent(String type) {
			super(type);
		}
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getStatus() {
		return status;
	}
	
	public Common.TaskStatus getStatusCode() {
		return statusCode;
	}
	
	public void setStatus(String status) {
		this.status = status;
		// The event is sent only after both fields have changed, so listeners always read a
		// matching text and code.
		this.statusCode = Common.TaskStatus.fromStatus(status);
		notifyChange(ChangeEvent.STATUS_CHANGED);
	}
	
	public void setStatusCode(Common.TaskStatus statusCode) {
		this.statusCode= statusCode;
		this.status = statusCode.getStatus();
		notifyChange(ChangeEvent.STATUS_CHANGED);
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
		notifyChange(ChangeEvent.TITLE_CHANGED);
	}
	
	public long getSpeedDownload() {
		return speedDownload;
	}
	
	public void setSpeedDownload(long speedDownload) {
		this.speedDownload = speedDownload;
		notifyChange(ChangeEvent.SPEED_DOWNLOAD_CHANGED);
	}
	
	public long getSpeedUpload() {
		return speedUpload;
	}
	
	public void setSpeedUpload(long speedUpload) {
		this.speedUpload = speedUpload;
	}
	
	public String getSizeTotal() {
		return sizeTotal;
	}
	
	public void setSizeTotal(String sizeTotal) {
		this.sizeTotal = sizeTotal;
		notifyChange(ChangeEvent.SIZE_TOTAL_CHANGED);
	}
	
	public String getSizeDownloaded() {
		return sizeDownloaded;
	}
	
	public void setSizeDownloaded(String sizeDownloaded) {
		this.sizeDownloaded = sizeDownloaded;
		notifyChange(ChangeEvent.SIZE_DOWNLOADED_CHANGED);
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getErrorDetail() {
		return errorDetail;
	}
	
	public void setErrorDetail(String errorDetail) {
		this.errorDetail = errorDetail;
	}

	public int getUnzipProgress() {
		return unzipProgress;
	}
	
	public void setUnzipProgress(int unzipProgress) {
		this.unzipProgress = unzipProgress;
	}
	public String getDownloadDest(){
		return downlodDest;
	}

	public void setDownloadDest(String dest){
		this.downlodDest = dest;
	}
	
	@Override
	public int hashCode() {
		// Seeded with 17 and multiplied by 31 per field. errorDetail, type, unzipProgress and the
		// destination are left out, so changing only those keeps the hash.
		return (new HashCodeBuilder(17,31))
			.append(this.id)
			.append(this.status)
			.append(this.title)
			.append(this.speedDownload)
			.append(this.speedUpload)
			.append(this.sizeTotal)
			.append(this.sizeDownloaded)
			.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		// A subclass instance can equal a TaskModel; null or any other type is never equal.
		if (obj == null || !TaskModel.class.isAssignableFrom(obj.getClass())) {
			return result;
		}
		TaskModel model = (TaskModel) obj;

		// These fields must stay identical to those in hashCode, or hash-based collections break.
		// TaskListModel.updateTask also skips unchanged tasks through this comparison.
		result = (new EqualsBuilder())
			.append(this.id, model.getId())
			.append(this.status, model.getStatus())
			.append(this.title, model.getTitle())
			.append(this.speedDownload, model.getSpeedDownload())
			.append(this.speedUpload, model.getSpeedUpload())
			.append(this.sizeTotal, model.getSizeTotal())
			.append(this.sizeDownloaded, model.getSizeDownloaded())
			.isEquals();

		return result;
	}
	
	/**
	 * Events go through the inherited dispatchEvent, so only listeners registered on this task
	 * instance receive them.
	 */
	private void notifyChange(String type) {
		ChangeEvent event = new ChangeEvent(type);
		dispatchEvent(event);
	}

}
