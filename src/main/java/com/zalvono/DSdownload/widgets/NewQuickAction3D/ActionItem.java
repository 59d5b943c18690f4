package com.zalvono.DSdownload.widgets.NewQuickAction3D;

/**
 * One entry of a QuickAction: the id its click reports and the title it shows.
 */
public class ActionItem {
    private final int actionId;
    private final String title;

    public ActionItem(int actionId, String title) {
        this.actionId = actionId;
        this.title = title;
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }
}
