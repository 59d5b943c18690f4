/*
 * Adapts a list of DrawerItem to the drawer's list view and reuses row views through a ViewHolder
 * kept in each view's tag. getItemId returns each item's own id, not its position, and a list
 * view's click callback receives that id. Rows show a subtitle only when the item has one.
 */
package com.zalvono.DSdownload.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.items.DrawerItem;

import java.util.List;

/**
 * Rows of the navigation drawer: icon and title, and for the setting row the subtitle below.
 * getItem returns the DrawerItem, whose item id tells the screen apart from the row position.
 */
public class DrawerAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Kept as given, not copied, so changes the caller makes to this list show after
     * notifyDataSetChanged.
     */
    private final List<DrawerItem> items;

    public DrawerAdapter(Context context, List<DrawerItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The DrawerItem's own id, so moving rows does not change what a click on a row means.
        return items.get(position).getItemId();
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null itemView means no row can be reused, so one is inflated and its child views are
        // cached in a ViewHolder tag, which spares findViewById on later binds.
        if (itemView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.item_drawer, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) itemView.findViewById(R.id.drawer_icon);
            viewHolder.title = (TextView) itemView.findViewById(R.id.drawer_title);
            viewHolder.subtitle = (TextView) itemView.findViewById(R.id.drawer_subtitle);
            itemView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) itemView.getTag();
        }

        DrawerItem item = items.get(position);
        viewHolder.icon.setImageResource(item.getIconRes());
        viewHolder.title.setText(item.getTitle());
        // A reused view may come from a setting row, so normal rows must hide the subtitle
        // explicitly. A setting row built with a null subtitle holds "", so it still shows an
        // empty subtitle line.
        if (item.getSubtitle() != null) {
            viewHolder.subtitle.setText(item.getSubtitle());
            viewHolder.subtitle.setVisibility(View.VISIBLE);
        } else {
            viewHolder.subtitle.setVisibility(View.GONE);
        }
        return itemView;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView subtitle;
    }
}
