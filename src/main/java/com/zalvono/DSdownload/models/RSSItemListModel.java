/*
 * Shared singleton holding RSS item lists keyed by string in a LinkedHashMap, whose insertion
 * order lets getItemList address the lists by position. Replacing the map dispatches
 * ITEM_LIST_MAP_UPDATED, while clearModel empties it without any event.
 */
package com.zalvono.DSdownload.models;

import com.zalvono.DSdownload.events.EventDispatcher;
import com.zalvono.DSdownload.events.ListItemEvent;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RSSItemListModel extends EventDispatcher {

	public static class ChangeEvent extends ListItemEvent {

		public static final String ITEM_LIST_MAP_UPDATED = "itemListMapUpdated";

		public ChangeEvent(String eventName) {
			super(eventName);
		}
		
		public ChangeEvent(String eventName, String id) {
			super(eventName, id);
		}
		
		public ChangeEvent(int id) {
			super(id);
		}
		
	}

	private static RSSItemListModel instance;
	
	private Map<String, List<RSSItemModel>> itemListMap = new LinkedHashMap<String, List<RSSItemModel>>();
	
	private RSSItemListModel() {
		
	}
	
	public Map<String ,List<RSSItemModel>> getItemListMap() {
		return itemListMap;
	}

	public void setItemListMap(Map<String, List<RSSItemModel>> _itemListMap) {
		itemListMap = _itemListMap;
		notifyChange(ChangeEvent.ITEM_LIST_MAP_UPDATED);
	}
	
	/**
	 * Walks the values in map iteration order: for keys added as a, b, c, index 1 returns b's
	 * list, and a negative index or one at or past the size returns null. A map passed to
	 * setItemListMap brings its own iteration order.
	 */
	public List<RSSItemModel> getItemList(int index) {
		Collection<List<RSSItemModel>> listValues = itemListMap.values();
		int counter = 0;
		for (List<RSSItemModel> itemList : listValues) {
			if (counter == index)
				return itemList;
			counter++;
		}
		return null;
	}
	
	public void clearModel() {
		itemListMap.clear();
	}
	
	public static RSSItemListModel getInstance() {
		if (instance == null) {
			instance = new RSSItemListModel();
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
