/*
 * Observable record for one file of a download task, holding its name, priority, size and
 * downloaded size, all as strings. Each setter stores its value and always dispatches the change
 * event for that property, even when the value is unchanged. It is a plain instance, not a
 * singleton, so listeners attach to each file separately.
 */
package com.zalvono.DSdownload.models;

import com.zalvono.DSdownload.events.EventDispatcher;
import com.zalvono.DSdownload.events.SimpleEvent;

public class FileModel extends EventDispatcher {
    public static class ChangeEvent extends SimpleEvent {
        public static final String FILENAME_CHANGED = "filenameChanged";
        public static final String SIZE_CHANGED = "sizeChanged";
        public static final String SIZE_DOWNLOADED_CHANGED = "sizeDownloadedChanged";
        public static final String PRIORITY_CHANGED = "priorityChanged";

        public ChangeEvent(String eventName) {
            super(eventName);
        }
    }

    private String filename;
    private String priority;
    private String size;
    private String sizeDownloaded;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
        notifyChange(ChangeEvent.FILENAME_CHANGED);
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
        notifyChange(ChangeEvent.PRIORITY_CHANGED);
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
        notifyChange(ChangeEvent.SIZE_CHANGED);
    }

    public String getSizeDownloaded() {
        return sizeDownloaded;
    }

    public void setSizeDownloaded(String sizeDownloaded) {
        this.sizeDownloaded = sizeDownloaded;
        notifyChange(ChangeEvent.SIZE_DOWNLOADED_CHANGED);
    }

    private void notifyChange(String property) {
        dispatchEvent(new ChangeEvent(property));
    }
}
