/*
 * Holds one RSS feed subscription: a numeric id, title, URL, an updating flag and a last-update
 * number. The title and last-update setters dispatch a ChangeEvent on every call, while id, URL
 * and the flag change silently. equals and hashCode use id, title, url and lastUpdate, which
 * RSSListModel.updateTask relies on to decide whether a feed is new.
 */
package com.zalvono.DSdownload.models;

import com.zalvono.DSdownload.events.EventDispatcher;
import com.zalvono.DSdownload.events.SimpleEvent;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class RSSModel extends EventDispatcher{

	public static class ChangeEvent extends SimpleEvent {

		public static final String LAST_UPDATE_CHANGED = "lastUpdateChanged";
		public static final String TITLE_CHANGED = "titleChanged";

		public ChangeEvent(String eventName) {
			super(eventName);
		}
		
	}
	
	/**
	 * Both id and lastUpdate start at -1 until a setter assigns them, so a fresh model is unequal
	 * to one given other values.
	 */
	private int    id = -1;

	public int getId() {
		return id;
	}

	public void setId(int _id) {
		id = _id;
	}
	
	private String title = null;

	public String getTitle() {
		return title;
	}

	public void setTitle(String _title) {
		title = _title;
		notifyChange(ChangeEvent.TITLE_CHANGED);
	}

	private String url = null;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
 	}
	
	/**
	 * Left out of equals and hashCode, so toggling it leaves equality and the hash code unchanged.
	 */
	private boolean isUpdating = false;

	public boolean getIsUpdating() {
		return isUpdating;
	}

	public void setIsUpdating(boolean _isUpdating) {
		isUpdating = _isUpdating;
	}


	private long lastUpdate = -1;

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long _lastUpdate) {
		lastUpdate = _lastUpdate;
		notifyChange(ChangeEvent.LAST_UPDATE_CHANGED);
	}
	
	
	
	public int hashCode() {
		return new HashCodeBuilder(17, 31).
		 append(id).
		 append(title).
		 append(url).
		 append(lastUpdate).
		 hashCode();
	}
	
	public boolean equals(final Object obj) {
		if(obj == null){ return false; }
		if(!RSSModel.class.isAssignableFrom(obj.getClass())){  return false; }
		final RSSModel otherObject = (RSSModel)obj;
		return new EqualsBuilder().
			append(id, otherObject.getId()).
			append(title, otherObject.getTitle()).
			append(url, otherObject.getUrl()).
			append(lastUpdate, otherObject.getLastUpdate()).
			isEquals();
	}

	private void notifyChange(String name) {
        dispatchEvent(new ChangeEvent(name));
    }
}
