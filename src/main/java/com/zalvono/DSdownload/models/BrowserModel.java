/*
 * Process-wide singleton for the browser screen, holding the current URL and whether that page is
 * bookmarked. `setUrl` lets the caller decide whether listeners hear about the change, while
 * `setBookmark` always notifies. `reset` returns both fields to empty defaults without dispatching
 * any event.
 */
package com.zalvono.DSdownload.models;

import com.zalvono.DSdownload.events.EventDispatcher;
import com.zalvono.DSdownload.events.SimpleEvent;

public class BrowserModel extends EventDispatcher {
    public static class ChangeEvent extends SimpleEvent {
        public static final String URL_CHANGED = "urlChanged";
        public static final String BOOKMARK_CHANGED = "bookmarkChanged";

        public ChangeEvent(String eventName) {
            super(eventName);
        }
    }

    private static BrowserModel instance;

    private String url;
    private boolean isBookmark;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url, boolean shouldNotify) {
        // The reference check only skips a redundant assignment; whether an event fires depends
        // solely on `shouldNotify`, so `setUrl(sameUrl, true)` still dispatches `URL_CHANGED`.
        if(this.url != url) {
            this.url = url;
        }

        if(shouldNotify) {
            notifyChange(ChangeEvent.URL_CHANGED);
        }
    }

    public boolean isBookmark() {
        return isBookmark;
    }

    public void setBookmark(boolean isBookmark) {
        this.isBookmark = isBookmark;
        notifyChange(ChangeEvent.BOOKMARK_CHANGED);
    }

    private BrowserModel() {
    }

    public static BrowserModel getInstance() {
        if(instance == null) {
            instance = new BrowserModel();
        }

        return instance;
    }

    public void reset() {
        // The URL starts as null but is reset to "", and no listener is told about the reset.
        url = "";
        isBookmark = false;
    }

    private void notifyChange(String property) {
        dispatchEvent(new ChangeEvent(property));
    }
}
