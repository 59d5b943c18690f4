/*
 * Callback that EventDispatcher invokes for each event of a registered type.
 */
package com.zalvono.DSdownload.events;

public interface EventListener {
    void onEvent(Event event);
}
