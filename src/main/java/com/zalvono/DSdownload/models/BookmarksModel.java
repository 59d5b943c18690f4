/*
 * Process-wide singleton holding the bookmark list. Replacing the list with `setBookmarks`
 * dispatches `BOOKMARKS_CHANGED`; edits made to the list returned by `getBookmarks` dispatch
 * nothing.
 */
package com.zalvono.DSdownload.models;

import com.zalvono.DSdownload.events.EventDispatcher;
import com.zalvono.DSdownload.events.ListItemEvent;

import java.util.ArrayList;
import java.util.List;

public class BookmarksModel extends EventDispatcher {
    private static BookmarksModel instance;

    private List<BookmarkModel> bookmarks;

    public static class ChangeEvent extends ListItemEvent {
        public static final String BOOKMARKS_CHANGED = "bookmarksChanged";

        public ChangeEvent(String type) {
            super(type);
        }

        public ChangeEvent(String type, String itemChanged) {
            super(type, itemChanged);
        }
    }

    private BookmarksModel() {
        bookmarks = new ArrayList<BookmarkModel>();
    }

    public List<BookmarkModel> getBookmarks() {
        return bookmarks;
    }

    public void setBookmarks(List<BookmarkModel> bookmarks) {
        // The given list is kept by reference, not copied.
        this.bookmarks = bookmarks;
        notifyChange(ChangeEvent.BOOKMARKS_CHANGED);
    }

    public static BookmarksModel getInstance() {
        if(instance == null) {
            instance = new BookmarksModel();
        }

        return instance;
    }

    private void notifyChange(String property) {
        dispatchEvent(new BookmarksModel.ChangeEvent(property));
    }
}
