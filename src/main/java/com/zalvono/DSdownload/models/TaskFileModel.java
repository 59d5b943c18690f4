/*
 * Represents one file inside a download task, plus the row flags the grouped file list needs: a
 * header flag for the group rows TaskFilesMultipleModel inserts, and a marked flag that model
 * counts as the selection. Ordering depends on shared state. compareTo reads the current sort type
 * from the TaskFilesModel singleton, so changing that sort type changes the result of the next
 * Collections.sort. Equality and hashing use only id, name and size, so two files that differ only
 * in progress or flags are still equal.
 */
package com.zalvono.DSdownload.models;

import com.zalvono.DSdownload.events.EventDispatcher;
import com.zalvono.DSdownload.events.SimpleEvent;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TaskFileModel extends EventDispatcher implements Comparable<TaskFileModel> {

	private int id = 0;
	private String name = "";
	private String priority = "";
	private long size = 0;
	private long size_downloaded = 0;
	private double progress = 0;

	/**
	 * Read and written only through its accessors; it plays no part in equals, hashCode or
	 * compareTo.
	 */
	private boolean mWanted = false;
	private boolean mMarked = false;
	/**
	 * True for group header rows, which carry only a name (the group title) and no file data.
	 */
	private boolean mHeader = false;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getSizeDownloaded() {
		return size_downloaded;
	}

	public void setSizeDownloaded(long size_downloaded) {
		this.size_downloaded = size_downloaded;
	}

	public double getProgress() {
		return progress;
	}

	public void setProgress(double progress) {
		this.progress = progress;
	}

	public boolean isWanted() {
		return mWanted;
	}

	public void setWanted(boolean mWanted) {
		this.mWanted = mWanted;
	}

	public boolean isMarked() {
		return mMarked;
	}

	public void setMarked(boolean mMarked) {
		this.mMarked = mMarked;
	}

	public boolean isHeader() {
		return mHeader;
	}

	public void setHeader(boolean header) {
		this.mHeader = header;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result= false;
		// isAssignableFrom lets a subclass instance equal a TaskFileModel that has the same id,
		// name and size.
		if (obj == null || !TaskFileModel.class.isAssignableFrom(obj.getClass())) {
			return result;
		}
		TaskFileModel model = (TaskFileModel) obj;

		result = (new EqualsBuilder())
				.append(this.id, model.getId())
				.append(this.name, model.getName())
				.append(this.size, model.getSize())
		.isEquals();

		return result;
	}

	@Override
	public int hashCode() {
		// Hashes the same fields equals compares, so equal files hash equally.
		return (new HashCodeBuilder())
				.append(this.id)
				.append(this.name)
				.append(this.size)
		.toHashCode();
	}

	private void notifyChange(String type){
		ChangeEvent event = new ChangeEvent(type);
		dispatchEvent(event);
	}

	public static class ChangeEvent extends SimpleEvent{

		public ChangeEvent(String type) {
			super(type);
		}

	}

	public int compareTo(TaskFileModel another) {
		int result=0;
		TaskFilesModel taskFilesModel = TaskFilesModel.getInstance();
		TaskFilesModel.SortType type = taskFilesModel.getSortType();	// get sort type
		// The name result is kept when the sort type matches none of the branches, for example
		// when it is null.
		result = this.getName().compareTo(another.getName()); // set default result = sort by name
		if (type==TaskFilesModel.SortType.NAME) {
			result = this.getName().compareTo(another.getName());
		}else if (type == TaskFilesModel.SortType.SIZE) {
			result = longCompare(this.getSize(), another.getSize());
		}else if (type ==TaskFilesModel.SortType.PROGRESS) {
			result = doubleCompare(this.getProgress(), another.getProgress());
		}else if (type ==TaskFilesModel.SortType.PRIORITY) {
			// Priority is compared as text, so the order is alphabetical.
			result = this.getPriority().compareTo(another.getPriority());
		}		
		return result;
	}

	/** compare long, return: 
	 * 	1 = a > b, 0 = a==b, -1= a< b**/
	private int longCompare(long a, long b){
		// Only the sign of the difference is used: a=5 and b=3 give diff 2, so 1 is returned.
		long diff = a-b;
		int result;
		if (diff>0) {
			result = 1;
		}else if (diff==0) {
			result = 0;
		}else {
			result =-1;
		}
		return result;
	}

	/** compare Double, return: 
	 * 	1 = a > b, 0 = a==b, -1= a< b**/
	private int doubleCompare(double a, double b){
		// If either value is NaN the difference is NaN, so neither test holds and -1 is returned.
		double diff = a-b;
		int result;
		if (diff>0) {
			result = 1;
		}else if (diff==0) {
			result = 0;
		}else {
			result =-1;
		}
		return result;
	}

}
