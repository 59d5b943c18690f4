/*
 * Holds one RSS feed item's type, title, size, last-updated text, download URI and external link
 * as plain fields. Setting the title, size or last-updated value dispatches its ChangeEvent on
 * every call, even when the new value equals the old one; type, download URI and external link
 * change silently.
 */
package com.zalvono.DSdownload.models;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.events.EventDispatcher;
import com.zalvono.DSdownload.events.SimpleEvent;

public class RSSItemModel extends EventDispatcher {

	public static class ChangeEvent extends SimpleEvent {

		/**
		 * Its value is the same string as RSSModel.ChangeEvent.TITLE_CHANGED.
		 */
		public static final String TITLE = "titleChanged";
		public static final String SIZE_CHANGED = "sizeChanged";
		public static final String LAST_UPDATED_CHANGED = "lastUpdatedChanged";

		public ChangeEvent(String eventName) {
			super(eventName);
		}
	}

	private Common.RSSItemType type;
	
	public Common.RSSItemType getType() {
		return type;
	}

	public void setType(Common.RSSItemType _type) {
		type = _type;
	}
	
	private String title;
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String _title) {
		title = _title;
		notifyChange(ChangeEvent.TITLE);
	}
	
	private String lastUpdated;
	
	public String getLastUpdated() {
		return lastUpdated;
	}
	
	public void setLastUpdated(String _lastUpdated) {
		lastUpdated = _lastUpdated;
		notifyChange(ChangeEvent.LAST_UPDATED_CHANGED);
	}
	
	/**
	 * Size is kept as text rather than a number, so no arithmetic or range check applies to it.
	 */
	private String size;
	
	public String getSize() {
		return size;
	}
	
	public void setSize(String _size) {
		size = _size;
		notifyChange(ChangeEvent.SIZE_CHANGED);
	}
	
	private String downloadURI;
	
	public String getDownloadURI() {
		return downloadURI;
	}

	public void setDownloadURI(String downloadURI) {
		this.downloadURI = downloadURI;
	}

	private String externalLink;
	
	public String getExternalLink() {
		return externalLink;
	}

	public void setExternalLink(String externalLink) {
		this.externalLink = externalLink;
	}
	
	private void notifyChange(String name) {
		dispatchEvent(new ChangeEvent(name));
	}
}
