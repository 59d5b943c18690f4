/*
 * One bookmark with an address and a title; each setter stores its value and always dispatches the
 * matching change event. Identity rests on the address alone. Two bookmarks with the same address
 * and different titles are equal and hash alike, so lookups and duplicate checks in collections
 * work by address.
 */
package com.zalvono.DSdownload.models;

import com.zalvono.DSdownload.events.EventDispatcher;
import com.zalvono.DSdownload.events.SimpleEvent;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BookmarkModel extends EventDispatcher {
    public static class ChangeEvent extends SimpleEvent {
        public static final String ADDRESS_CHANGED = "addressChanged";
        public static final String TITLE_CHANGED = "titleChanged";

        public ChangeEvent(String eventName) {
            super(eventName);
        }
    }

    private String address;
    private String title;

    public BookmarkModel() {
        address = null;
        title = null;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
        notifyChange(ChangeEvent.ADDRESS_CHANGED);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        notifyChange(ChangeEvent.TITLE_CHANGED);
    }

    @Override
    public int hashCode()
    {
        // Only the address feeds the hash, matching `equals`; a null address is accepted by
        // `HashCodeBuilder`.
        return new HashCodeBuilder(17, 31)
                .append(this.address)
                .hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        // `isAssignableFrom` also accepts subclasses of `BookmarkModel`, so a subclass instance
        // can equal a plain one with the same address.
        if ((obj == null) || !(BookmarkModel.class.isAssignableFrom(obj.getClass()))) return false;

        BookmarkModel model = (BookmarkModel)obj;
        return new EqualsBuilder()
                .append(this.address, model.getAddress())
                .isEquals();
    }

    private void notifyChange(String propertyName) {
        dispatchEvent(new ChangeEvent(propertyName));
    }
}
