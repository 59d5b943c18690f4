/*
 * Keeps one shared model of server profiles: a history list, a list of profiles found on the LAN,
 * and a task count, with each change announced through the inherited dispatchEvent. Replacing a
 * whole list, deleting or clearing sends a *_CHANGED event with no id, while a single-profile
 * update sends *_UPDATED with an address:port id. The getters hand out the live lists, so edits
 * made through them send no event.
 */
package com.zalvono.DSdownload.models;

import com.zalvono.DSdownload.events.EventDispatcher;
import com.zalvono.DSdownload.events.ListItemEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ProfileListModel extends EventDispatcher {
	/**
	 * The two-argument form carries the address:port id of one updated profile; the one-argument
	 * form signals a change to a whole list or to the count.
	 */
	public static class ChangeEvent extends ListItemEvent {

		public static final String PROFILE_COUNT_CHANGED = "profileCountChanged";
		public static final String PROFILE_HISTORY_CHANGED = "profileHistoryChanged";
		public static final String PROFILE_HISTORY_UPDATED = "profileHistoryUpdated";
		public static final String PROFILE_DS_IN_LAN_CHANGED = "profileDSInLanChanged";
		public static final String PROFILE_DS_IN_LAN_UPDATED = "profileDSInLanUpdated";

		public ChangeEvent(String eventName) {
			super(eventName);
		}
		
		public ChangeEvent(String eventName, String id) {
			super(eventName, id);
		}
		
	}
	
	private static ProfileListModel instance;
	
	private int taskCount = 0;
	private List<ProfileModel> historyProfileList = new ArrayList<ProfileModel>();
	private List<ProfileModel> dsInLanProfileList = new ArrayList<ProfileModel>();
	
	private ProfileListModel() {
		
	}
	
	public int getTaskCount() {
		return taskCount;
	}

	public void setTaskCount(int _taskCount) {
		// Only a real change notifies, so setting 3 twice sends one PROFILE_COUNT_CHANGED.
		if (taskCount != _taskCount) {
			taskCount = _taskCount;
			notifyChange(ChangeEvent.PROFILE_COUNT_CHANGED);
		}
	}
	
	public List<ProfileModel> getHistoryProfileList() {
		return historyProfileList;
	}

	/**
	 * Stores the caller's list as given; insertion by name in updateHistoryProfileList keeps the
	 * order only if this list is already sorted.
	 */
	public void setHistoryProfileList(List<ProfileModel> _profileList) {
		historyProfileList = _profileList;
		notifyChange(ChangeEvent.PROFILE_HISTORY_CHANGED);
	}
	
	/**
	 * Replaces a profile equal to the given one (same name, address and both ports) in place, or else
	 * inserts it by name. The event id is the address and HTTP port joined by a colon, e.g. port
	 * 5000 gives "<address>:5000".
	 */
	public void updateHistoryProfileList(ProfileModel profile) {
		if (historyProfileList == null) return;
		
		boolean updated = false;
		
		// indexOf also matches by equals, and the loop stops at the first match, so the index it
		// finds is this element's.
		for (ProfileModel existingProfile : historyProfileList) {
			if (existingProfile.equals(profile)) {
				int indexOfProfile = historyProfileList.indexOf(existingProfile);
				historyProfileList.set(indexOfProfile, profile);
				updated = true;
				break;
			}
		}
		
		// Insert before the first profile whose name sorts after the new one
		if (!updated) {
			for (ProfileModel existingProfile : historyProfileList) {
				// compareTo is case-sensitive, so uppercase names sort first: with [alpha, gamma],
				// adding beta gives -1 at alpha and a positive result at gamma, so beta goes in at
				// index 1.
				int compareResult = existingProfile.getName().compareTo(profile.getName());
				if (compareResult > 0) {
					historyProfileList.add(historyProfileList.indexOf(existingProfile), profile);
					updated = true;
					break;
				}
			}
		}
		
		// Reached when the list is empty or when no name sorts after the new one.
		if (!updated) {
			historyProfileList.add(profile);
		}
		
		notifyChange(ChangeEvent.PROFILE_HISTORY_UPDATED, String.format(
				"%s:%d", profile.getAddress(), profile.getAdminHttpPort()));
	}
	
	public void deleteHistoryProfile(int _deleteIndex) {
		// A negative index is ignored; an index at or past the size makes List.remove throw
		// IndexOutOfBoundsException.
		if (_deleteIndex < 0) return;
		
		historyProfileList.remove(_deleteIndex);
		
		notifyChange(ChangeEvent.PROFILE_HISTORY_CHANGED);
	}
	
	public void clearHistoryProfileList() {
		historyProfileList.clear();
		
		notifyChange(ChangeEvent.PROFILE_HISTORY_CHANGED);
	}

	public List<ProfileModel> getDSInLanProfileList() {
		return dsInLanProfileList;
	}

	public void setDSInLanProfileList(List<ProfileModel> _profileList) {
		// Sorts the caller's list in place, ignoring case, to match the comparison that
		// updateDSInLanProfileList inserts by.
		Collections.sort(_profileList, new Comparator<ProfileModel>() {

			@Override
			public int compare(ProfileModel profile1, ProfileModel profile2) {
				return profile1.getName().compareToIgnoreCase(profile2.getName());
			}
			
		});
		dsInLanProfileList = _profileList;
		notifyChange(ChangeEvent.PROFILE_DS_IN_LAN_CHANGED);
	}
	
	/**
	 * Same rules as updateHistoryProfileList, applied to the LAN list, but names are compared
	 * ignoring case, as setDSInLanProfileList sorts them.
	 */
	public void updateDSInLanProfileList(ProfileModel profile) {
		if (dsInLanProfileList == null) return;
		
		boolean updated = false;
		
		for (ProfileModel existingProfile : dsInLanProfileList) {
			if (existingProfile.equals(profile)) {
				int indexOfProfile = dsInLanProfileList.indexOf(existingProfile);
				dsInLanProfileList.set(indexOfProfile, profile);
				updated = true;
				break;
			}
		}
		
		// Insert before the first profile whose name sorts after the new one
		if (!updated) {
			for (ProfileModel existingProfile : dsInLanProfileList) {
				// With [alpha, Gamma], adding beta lands at index 1, where a case-sensitive
				// compare would put it after Gamma.
				int compareResult = existingProfile.getName().compareToIgnoreCase(profile.getName());
				if (compareResult > 0) {
					dsInLanProfileList.add(dsInLanProfileList.indexOf(existingProfile), profile);
					updated = true;
					break;
				}
			}
		}
		
		if (!updated) {
			dsInLanProfileList.add(profile);
		}
		
		notifyChange(ChangeEvent.PROFILE_DS_IN_LAN_UPDATED, String.format(
				"%s:%d", profile.getAddress(), profile.getAdminHttpPort()));
	}
	
	public void deleteDSInLanProfile(int _deleteIndex) {
		if (_deleteIndex < 0) return;
		
		dsInLanProfileList.remove(_deleteIndex);
		
		notifyChange(ChangeEvent.PROFILE_DS_IN_LAN_CHANGED);
	}
	
	public void clearDSInLanProfileList() {
		dsInLanProfileList.clear();
		
		notifyChange(ChangeEvent.PROFILE_DS_IN_LAN_CHANGED);
	}
	
	public static ProfileListModel getInstance() {
		if (instance == null) {
			// Created lazily on the first call; the private constructor makes this the only
			// instance.
			instance = new ProfileListModel();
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
