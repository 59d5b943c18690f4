/*
 * Lists RSS items from the RSSItemListModel singleton, grouped under one header row per key of the
 * model's item map. After inflation the view subscribes to itemListMapUpdated and rebuilds the
 * whole list on every such event, showing a background image when there are no rows. Item taps,
 * the home button and the error dialog report back through ViewListener, and destroy unsubscribes.
 */
package com.zalvono.DSdownload.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.adapters.RSSItemListAdapter;
import com.zalvono.DSdownload.events.Event;
import com.zalvono.DSdownload.events.EventListener;
import com.zalvono.DSdownload.models.RSSItemListModel;
import com.zalvono.DSdownload.models.RSSItemModel;
import com.zalvono.DSdownload.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RSSItemListView extends RelativeLayout {

    private RSSItemListModel model;
    private Context mContext;
    private List<RSSItemModel> mItemList;
    private RSSItemListAdapter mItemAdapter;
    private ImageView mBackground;
    private ListView mItemListView;
    private RelativeLayout mLoadingProgress;

    public interface ViewListener {
        void onSelectRSSItem(RSSItemModel model);
        void onPopup();
        void onLogout();
    }

    private ViewListener viewListener;

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    public RSSItemListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        model = RSSItemListModel.getInstance();

        mItemList = new ArrayList<>();
        mItemAdapter = new RSSItemListAdapter(mContext, mItemList);
    }

    /**
     * Must be called after inflation, since it touches views found in onFinishInflate. Loading
     * shows the spinner and background over a hidden list; finishing hides both and shows the list
     * whether or not it has rows, until the next bind sets the background again.
     */
    public void setLoadingProgress(boolean isLoading) {
        if (isLoading) {
            mLoadingProgress.setVisibility(VISIBLE);
            mBackground.setVisibility(VISIBLE);
            mItemListView.setVisibility(GONE);
        } else {
            mLoadingProgress.setVisibility(GONE);
            mBackground.setVisibility(GONE);
            mItemListView.setVisibility(VISIBLE);
        }
    }

    public void destroy() {
        this.model.removeListener("itemListMapUpdated", this.itemListListener);
    }

    /**
     * Clears the adapter, then for each map entry adds a header with the key followed by that
     * entry's items, in the map's iteration order; each entry's list must be non-null. With a null
     * map it returns right after clearing, without notifying the adapter or touching the
     * background.
     */
    private void bind() {
        Set<Map.Entry<String, List<RSSItemModel>>> set;
        Map<String, List<RSSItemModel>> itemListMap;
        List<RSSItemModel> itemList;
        RSSItemModel model;

        mItemAdapter.clear();

        itemListMap = this.model.getItemListMap();
        if (itemListMap == null)
            return ;

        set = itemListMap.entrySet();
        for (Iterator<Map.Entry<String, List<RSSItemModel>>> it = set.iterator(); it.hasNext(); ) {
            Map.Entry<String, List<RSSItemModel>> entry = it.next();

            mItemAdapter.addHeader(entry.getKey());

            itemList = entry.getValue();
            for (Iterator<RSSItemModel> it2 = itemList.iterator(); it2.hasNext(); ) {
                model = it2.next();
                mItemAdapter.add(model);
            }
        }

        if (mItemAdapter.isEmpty()) {
            mBackground.setVisibility(VISIBLE);
        } else {
            mBackground.setVisibility(GONE);
        }

        mItemAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mBackground = (ImageView)findViewById(R.id.bg);

        mItemListView = (ListView)findViewById(R.id.rss_item_list);
        mItemListView.setTextFilterEnabled(true);
        mItemListView.setClickable(true);
        mItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                RSSItemModel model = mItemAdapter.getItem(position);
                if (model.getType() != Common.RSSItemType.RSS_ITEM_ITEM)    // headers are not selectable
                    return;

                viewListener.onSelectRSSItem(model);
            }
        });
        mItemListView.setAdapter(mItemAdapter);

        mLoadingProgress = (RelativeLayout)findViewById(R.id.loading_progress);

        // Registered once the list is set up, so an event-driven bind always has its views in
        // place.
        this.model.addListener("itemListMapUpdated", this.itemListListener);

        bind();
    }

    /**
     * Returns true only for home, which asks the host to pop this screen; false lets the caller
     * handle any other item.
     */
    public boolean selectOptionsItem(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                viewListener.onPopup();
                return true;
        }

        return false;
    }

    /**
     * Shows the error under the RSS tab title, with the message resource carried by connInfo;
     * skipped once the activity is finishing.
     */
    public void handleError(final Common.ConnectionInfo connInfo) {
        String title;
        String message;

        if (((Activity)mContext).isFinishing())
            return ;

        title = mContext.getString(R.string.str_tab_title_rss);
        message = mContext.getString(connInfo.getStringResId());

        new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(mContext.getString(R.string.str_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int whichButton) {
                        // Yes logs out only when Utils.shouldLogout says this connection state
                        // calls for it; otherwise it just closes the dialog.
                        if (Utils.shouldLogout(connInfo))
                            viewListener.onLogout();
                    }
                })
                .show();
    }

    /**
     * Rebuilds the whole list on every map update.
     */
    public EventListener itemListListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            bind();
        }
    };
}
