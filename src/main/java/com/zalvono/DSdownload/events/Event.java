package com.zalvono.DSdownload.events;

/**
 * Base of every event a model dispatches. Listeners are keyed by the type string.
 */
public class Event {
    private final String type;

    public Event(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
