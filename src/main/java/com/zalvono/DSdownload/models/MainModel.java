/*
 * Process-wide singleton holding app-level state: whether eMule support is enabled and which
 * navigation index is selected. Both setters compare with the current value and dispatch their
 * `ChangeEvent` only when it differs.
 */
package com.zalvono.DSdownload.models;

import com.zalvono.DSdownload.events.EventDispatcher;
import com.zalvono.DSdownload.events.SimpleEvent;

public class MainModel extends EventDispatcher {
    public static class ChangeEvent extends SimpleEvent {
        public static final String EMULE_ENABLED_CHANGED = "emuleEnabledChanged";
        public static final String NAV_INDEX_CHANGED = "navIndexChanged";

        public ChangeEvent(String eventName) {
            super(eventName);
        }
    }

    private static MainModel instance;

    private boolean emuleEnabled;
    private int navIndex;

    private MainModel() {
        emuleEnabled = false;
        // The navigation index starts at 1, so a first `setNavIndex(1)` fires no event.
        navIndex = 1;
    }

    public boolean isEmuleEnabled() {
        return emuleEnabled;
    }

    public void setEmuleEnabled(boolean emuleEnabled) {
        if(this.emuleEnabled != emuleEnabled) {
            this.emuleEnabled = emuleEnabled;
            notifyChange(ChangeEvent.EMULE_ENABLED_CHANGED);
        }
    }

    public int getNavIndex() {
        return navIndex;
    }

    public void setNavIndex(int navIndex) {
        if(this.navIndex != navIndex) {
            this.navIndex = navIndex;
            notifyChange(ChangeEvent.NAV_INDEX_CHANGED);
        }
    }

    public static MainModel getInstance() {
        if(instance == null) {
            instance = new MainModel();
        }

        return instance;
    }

    private void notifyChange(String property) {
        dispatchEvent(new MainModel.ChangeEvent(property));
    }
}
