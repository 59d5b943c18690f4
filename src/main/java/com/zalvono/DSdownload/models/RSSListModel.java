package com.zalvono.DSdownload.models;

import com.zalvono.DSdownload.events.EventDispatcher;
import com.zalvono.DSdownload.events.ListItemEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide list of RSS feeds. Changes made through its methods dispatch events.
 */
public class RSSListModel extends EventDispatcher {

	public static class ChangeEvent extends ListItemEvent {

		public static final String RSS_LIST_CHANGED = "rssListChanged";
		public static final String RSS_UPDATED = "rssUpdated";

		public ChangeEvent(String eventName) {
			super(eventName);
		}
		
		public ChangeEvent(String eventName, String id) {
			super(eventName, id);
		}
		
	}

	private static RSSListModel instance;
	
	private List<RSSModel> rssList = new ArrayList<RSSModel>();
	
	private RSSListModel() {
		
	}
	
	public List<RSSModel> getRSSList() {
		return rssList;
	}

	public void setRSSList(List<RSSModel> _rssList) {
		rssList = _rssList;
		notifyChange(ChangeEvent.RSS_LIST_CHANGED);
	}
	
	/**
	 * Lookup uses RSSModel.equals over id, title, url and lastUpdate. A feed equal to an existing
	 * entry leaves the list as is and sends no event. A feed differing in any of these, such as a
	 * newer lastUpdate, is appended.
	 */
	public void updateTask(RSSModel rss) {
		if (rssList == null) return;
		
		int indexOfRss = rssList.indexOf(rss);
		if (indexOfRss >= 0) {
			RSSModel existingRss = rssList.get(indexOfRss);
			if (existingRss != null && existingRss.equals(rss)) {
				return;
			}
			rssList.set(indexOfRss, rss);
		} else {
			rssList.add(rss);
		}
		
		// The event id is the decimal feed id, e.g. id 7 gives "7".
		notifyChange(ChangeEvent.RSS_UPDATED, Integer.toString(rss.getId()));
	}
	
	public void deleteTask(int _deleteIndex) {
		// A negative index is ignored. An index past the end throws IndexOutOfBoundsException.
		if (_deleteIndex < 0) return;
		
		rssList.remove(_deleteIndex);
		
		notifyChange(ChangeEvent.RSS_LIST_CHANGED);
	}
	
	public void clearTasks() {
		rssList.clear();
		
		notifyChange(ChangeEvent.RSS_LIST_CHANGED);
	}
	
	public static RSSListModel getInstance() {
		if (instance == null) {
			instance = new RSSListModel();
		}
		return instance;
	}


	private void notifyChange(String name) {
		dispatchEvent(new ChangeEvent(name));
	}
	
	private void notifyChange(String name, String listId) {
		dispatchEvent(new ChangeEvent(name, listId));
	}
	
	
}
