package com.zalvono.DSdownload.items;

/**
 * One row of the navigation drawer. The setting row (the account) also shows a subtitle, the
 * server address; normal rows have none.
 */
public class DrawerItem {
    private final int iconRes;
    private final String title;
    private final String subtitle;
    private final int itemId;

    private DrawerItem(int iconRes, String title, String subtitle, int itemId) {
        this.iconRes = iconRes;
        this.title = title;
        this.subtitle = subtitle;
        this.itemId = itemId;
    }

    public static DrawerItem createNormalItem(int iconRes, String title, int itemId) {
        return new DrawerItem(iconRes, title, null, itemId);
    }

    public static DrawerItem createSettingItem(int iconRes, String title, String subtitle, int itemId) {
        return new DrawerItem(iconRes, title, subtitle == null ? "" : subtitle, itemId);
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Null for a normal row.
     */
    public String getSubtitle() {
        return subtitle;
    }

    public int getItemId() {
        return itemId;
    }
}
