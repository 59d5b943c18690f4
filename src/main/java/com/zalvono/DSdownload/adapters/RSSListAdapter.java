/*
 * Renders a list of RSS feed entries, each row showing the feed's title (or its URL when the title
 * is blank) and either an updating label or a formatted last-update time. Each row's option button
 * opens a vertical quick-action popup with a single refresh entry. Choosing that entry hands the
 * feed and its id to the listener given through setViewListener, then sets that feed's last-update
 * value to -1. Rows are read by position from the same list handed to ArrayAdapter.
 */
package com.zalvono.DSdownload.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.models.RSSModel;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.views.RSSListView;
import com.zalvono.DSdownload.widgets.NewQuickAction3D.ActionItem;
import com.zalvono.DSdownload.widgets.NewQuickAction3D.QuickAction;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RSSListAdapter extends ArrayAdapter<RSSModel> {

    private static final String TAG = RSSListAdapter.class.getSimpleName();
    private final Context context;
    /**
     * getView reads each row from this reference by position, and it is the same list object
     * passed to the superclass.
     */
    private List<RSSModel> rssList;
    /**
     * Receives refresh requests, so it must be set before a refresh entry is chosen, because
     * onItemClick calls it directly.
     */
    private RSSListView.ViewListener viewListener;

    public RSSListAdapter(Context context, List<RSSModel> rssList) {
        super(context, R.layout.item_rss, rssList);
        this.context = context;
        this.rssList = rssList;
    }

    public void setViewListener(RSSListView.ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A row view is inflated and its child views cached in a ViewHolder tag only when no
        // recycled view is passed in. A recycled view reuses its tag, so findViewById runs once
        // per inflated row.
        if (itemView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            itemView = inflater.inflate(R.layout.item_rss_feed, null);

            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) itemView.findViewById(R.id.name);
            viewHolder.lastUpdated = (TextView) itemView.findViewById(R.id.last_update);
            viewHolder.optionBtn = (ImageView) itemView.findViewById(R.id.options_btn);

            itemView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) itemView.getTag();
        }

        RSSModel rssModel = rssList.get(position);
        String rssModelName = rssModel.getTitle();
        // isBlank is also true for null, empty and whitespace-only text, so a null title or a
        // title of "  " shows the feed URL instead.
        String name = StringUtils.isEmpty(rssModelName) || StringUtils.isBlank(rssModelName) ? rssModel.getUrl() : rssModelName;
        viewHolder.name.setText(name);
        long rssModelLastUpdate = rssModel.getLastUpdate();
        boolean rssModelIsUpdating = rssModel.getIsUpdating();
        String lastUpdate;
        // While the feed is updating the row shows the updating string; otherwise the timestamp is
        // formatted and inserted into the str_rss_last_update template with String.format.
        if (rssModelIsUpdating) {
            lastUpdate = getContext().getString(R.string.str_updating);
        } else {
            String lastUpdateStr = Utils.getDateTimeString(rssModelLastUpdate);
            lastUpdate = String.format(getContext().getString(R.string.str_rss_last_update), lastUpdateStr);
        }
        viewHolder.lastUpdated.setText(lastUpdate);

        final RSSModel finalRssModel = rssList.get(position);
        // A new listener is attached on every bind, so a recycled button always acts on the feed
        // currently shown at this position.
        viewHolder.optionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuickAction quickAction = new QuickAction(context, LinearLayout.VERTICAL);
                String refreshStr = context.getString(R.string.str_refresh);
                ActionItem refreshActionItem = new ActionItem(Common.OPTION_REFRESH_RSS_FEED, refreshStr);
                quickAction.addActionItem(refreshActionItem);
                quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(QuickAction source, int pos, int actionId) {
                        // The listener is notified first, then -1 is written into the model object
                        // held in rssList, so the next bind of this row reads that value.
                        viewListener.onUpdateRSSFeed(finalRssModel, finalRssModel.getId());
                        finalRssModel.setLastUpdate(-1L);
                    }
                });
                quickAction.show(v);
            }
        });


        return itemView;
    }

    /**
     * Holds the row's child views and is stored as the row view's tag.
     */
    private class ViewHolder {
        public TextView name;
        public TextView lastUpdated;
        public ImageView optionBtn;
    }
}
