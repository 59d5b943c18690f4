package com.zalvono.DSdownload.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the models: keeps listeners per event type and calls them, in the order they were added,
 * on the thread that dispatches.
 */
public class EventDispatcher {
    private final Map<String, List<EventListener>> listeners = new HashMap<>();

    public synchronized void addListener(String type, EventListener listener) {
        List<EventListener> list = listeners.get(type);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(type, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void removeListener(String type, EventListener listener) {
        List<EventListener> list = listeners.get(type);
        if (list != null) {
            list.remove(listener);
        }
    }

    public void dispatchEvent(Event event) {
        List<EventListener> list;
        synchronized (this) {
            List<EventListener> registered = listeners.get(event.getType());
            if (registered == null) {
                return;
            }
            // A copy, so that a listener may add or remove listeners while being called.
            list = new ArrayList<>(registered);
        }
        for (EventListener listener : list) {
            listener.onEvent(event);
        }
    }
}
