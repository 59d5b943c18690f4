package com.zalvono.DSdownload.events;

/**
 * An event that carries only its type, e.g. "a property of the model changed".
 */
public class SimpleEvent extends Event {
    public SimpleEvent(String type) {
        super(type);
    }
}
