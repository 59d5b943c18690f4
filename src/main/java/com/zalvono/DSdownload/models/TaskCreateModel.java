/*
 * Shared singleton holding the fields of a task-creation form: URL, username, password,
 * destination, and whether a destination is supported. Each string setter dispatches its
 * ChangeEvent only when the new reference differs from the stored one, while setSupportDest
 * notifies on every call. The string fields start as empty strings rather than null.
 */
package com.zalvono.DSdownload.models;

import com.zalvono.DSdownload.events.EventDispatcher;
import com.zalvono.DSdownload.events.SimpleEvent;

public class TaskCreateModel extends EventDispatcher {

	public static class ChangeEvent extends SimpleEvent {

		public static final String URL_CHANGED = "urlChanged";
		public static final String USERNAME_CHANGED = "usernameChanged";
		public static final String PASSWD_CHANGED = "passwdChanged";
		public static final String DEST_CHANGED = "destChanged";
		public static final String SUPPORT_DEST = "supportDest";

		public ChangeEvent(String eventName) {
			super(eventName);
			
		}
	}
	
	private static TaskCreateModel instance;
	
	private String url = "";

	public String getUrl() {
		return url;
	}

	public void setUrl(String _url) {
		if (url != _url) {
			url = _url;
			notifyChange(ChangeEvent.URL_CHANGED);
		}
	}
	
	private String username = "";

	public String getUsername() {
		return username;
	}

	public void setUsername(String _username) {
		if (username != _username) {
			username = _username;
			notifyChange(ChangeEvent.USERNAME_CHANGED);
		}
	}
	
	private String passwd = "";

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String _passwd) {
		if (passwd != _passwd) {
			passwd = _passwd;
			notifyChange(ChangeEvent.PASSWD_CHANGED);
		}
	}
	
	/**
	 * Defaults to false until setSupportDest runs; the destination value is stored whatever this
	 * flag holds.
	 */
	private boolean supportDest;
	
	public boolean supportDest() {
		return supportDest;
	}
	
	public void setSupportDest(boolean _support) {
		supportDest = _support;
		notifyChange(ChangeEvent.SUPPORT_DEST);
	}
	
	private String dest = "";
	
	public String getDest() {
		return dest;
	}
	
	public void setDest(String _dest) {
		if (dest != _dest) {
			dest = _dest;
			notifyChange(ChangeEvent.DEST_CHANGED);
		}
	}
	

	private TaskCreateModel() {
		
	}
	
	
	/**
	 * Lazily creates the one instance on the first call; the constructor is private, so all
	 * readers and writers share the same field values.
	 */
	public static TaskCreateModel getInstance() {
		if (instance == null) 
			instance = new TaskCreateModel();
		return instance;
	}
	
	private void notifyChange(String name) {
        dispatchEvent(new ChangeEvent(name));
    }
}
