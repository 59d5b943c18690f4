/*
 * Shows RSS feed entries grouped under header rows, backed by a list the caller supplies and
 * shares. Each model's RSSItemType value picks the header or item layout. Item rows show the
 * title, the last update time and a size formatted from a byte count. A divider is hidden when the
 * row sits directly under a header. The options button appears only when the entry has an external
 * link, and that action opens the app's browser activity with the link. Callers add headers and
 * items and then refresh the list themselves.
 */
package com.zalvono.DSdownload.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.models.RSSItemModel;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.widgets.NewQuickAction3D.ActionItem;
import com.zalvono.DSdownload.widgets.NewQuickAction3D.QuickAction;

import java.util.List;

public class RSSItemListAdapter extends ArrayAdapter<RSSItemModel> {
    private static final String TAG = "RSSItemListAdapter";

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_MAX_COUNT = TYPE_ITEM + 1;

    private final Context context;
    /**
     * The same list object is given to the ArrayAdapter superclass, so changes made here are
     * visible through both.
     */
    private List<RSSItemModel> items;

    public RSSItemListAdapter(Context context, List<RSSItemModel> rssItems) {
        super(context, R.layout.item_rss, rssItems);
        this.context = context;
        this.items = rssItems;
    }

    /**
     * Returns the new header's index in the shared list.
     */
    public int addHeader(String textString)
    {
        RSSItemModel model = new RSSItemModel();
        model.setTitle(textString);
        model.setType(Common.RSSItemType.RSS_ITEM_HEADER);
        items.add(model);
        return items.size() - 1;
    }

    public void addItem(RSSItemModel item)
    {
        items.add(item);
    }

    /**
     * Replaces only the list this class reads from. The superclass keeps the list it was
     * constructed with.
     */
    public void addItems(List<RSSItemModel> item) {
        this.items = item;
    }

    public boolean isHeader(int position) {
        RSSItemModel item = items.get(position);
        if (item == null) {
            return false;
        }
        return (item.getType() == Common.RSSItemType.RSS_ITEM_HEADER);
    }

    /**
     * Clears the shared list without refreshing the view. The caller must call
     * notifyDataSetChanged.
     */
    public void removeAll() {
        items.clear();
    }

    @Override
    public int getItemViewType(int position) {
        RSSItemModel item = items.get(position);
        Common.RSSItemType itemType = item.getType();

        return itemType.getValue();
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RSSItemModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(context);

        int type = getItemViewType(position);

        // The framework passes back only a convertView of the same view type, so a reused row
        // already has the matching holder fields.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_HEADER:
                    convertView = inflater.inflate(R.layout.item_rss_header, null);
                    holder.title = (TextView) convertView.findViewById(R.id.rss_header);
                    break;
                case TYPE_ITEM:
                    convertView = inflater.inflate(R.layout.item_rss, null);
                    holder.title = (TextView) convertView.findViewById(R.id.title);
                    holder.updateTime = (TextView) convertView.findViewById(R.id.update_time);
                    holder.size = (TextView) convertView.findViewById(R.id.size);
                    holder.divider = (ImageView) convertView.findViewById(R.id.divider);
                    holder.optionBtn = (ImageView) convertView.findViewById(R.id.options_btn);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final RSSItemModel rssItem = items.get(position);

        switch (type) {
            case TYPE_HEADER:
                holder.title.setText(rssItem.getTitle());
                break;

            case TYPE_ITEM:
                holder.title.setText(rssItem.getTitle());
                holder.updateTime.setText(rssItem.getLastUpdated());

                // If the size text is not a number, Long.parseLong throws and the size stays 0. A
                // null string also throws NumberFormatException.
                long size = 0;
                String sizeString = rssItem.getSize();
                try {
                    size = Long.parseLong(sizeString);
                }
                catch (NumberFormatException e)
                {

                }

                String sizeDisplay = Utils.byteCountToDisplaySize(size);
                holder.size.setText(sizeDisplay);

                // Needs a row at position - 1, so the list must begin with a header. An item at
                // position 0 would throw IndexOutOfBoundsException.
                RSSItemModel previousModel = items.get(position - 1);
                if (previousModel.getType() == Common.RSSItemType.RSS_ITEM_HEADER)  {
                    holder.divider.setVisibility(View.GONE);
                }
                else {
                    holder.divider.setVisibility(View.VISIBLE);
                }

                String externalLink = rssItem.getExternalLink();

                // Rows without a link hide the button, so a recycled row does not keep a button
                // from an earlier entry.
                if(TextUtils.isEmpty(externalLink)) {
                    holder.optionBtn.setVisibility(View.GONE);
                }else{
                    holder.optionBtn.setVisibility(View.VISIBLE);
                    // The listener is set again on every bind, so a recycled row opens the link of
                    // the entry it currently shows.
                    holder.optionBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View action_anchorView) {
                            QuickAction quickAction = new QuickAction(context, LinearLayout.VERTICAL);
                            // The external link is the only action offered, and it is matched below.
                            quickAction.addActionItem(new ActionItem(Common.OPTION_EXTERNAL_LINK, context.getString(R.string.str_external_link)));

                            quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

                                @Override
                                public void onItemClick(QuickAction source, int pos, final int actionId) {
                                    if (actionId == Common.OPTION_EXTERNAL_LINK) { //external link
                                        // The browser activity is started through this custom
                                        // action and reads the link from the "url" extra.
                                        Intent intent = new Intent("com.zalvono.DSdownload.BROWSER");
                                        Bundle bundle = new Bundle();

                                        bundle.putString("url", rssItem.getExternalLink());
                                        intent.putExtras(bundle);
                                        context.startActivity(intent);
                                    }
                                }
                            });

                            quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
                                @Override
                                public void onDismiss() {

                                }
                            });
                            quickAction.setAnimStyle(2);
                            quickAction.show(action_anchorView);
                        }
                    });

                }
                break;
        }

        return convertView;
    }

    private class ViewHolder {
        TextView title;
        TextView updateTime;
        TextView size;
        ImageView divider;
        ImageView optionBtn;
    }
}
