package com.zalvono.DSdownload.events;

/**
 * An event about a list model; getId() names the item concerned, or is null when the event is about
 * the whole list.
 */
public class ListItemEvent extends SimpleEvent {
    private String id;

    public ListItemEvent(String type) {
        super(type);
    }

    public ListItemEvent(String type, String id) {
        super(type);
        this.id = id;
    }

    public ListItemEvent(int id) {
        super(null);
        this.id = String.valueOf(id);
    }

    public String getId() {
        return id;
    }
}
