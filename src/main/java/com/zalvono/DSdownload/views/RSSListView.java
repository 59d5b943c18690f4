/*
 * Shows the RSS feeds held by RSSListModel as a clickable list and turns user actions into
 * ViewListener callbacks. After inflation, onFinishInflate registers for the model's
 * "rssListChanged" and "rssUpdated" events, and each event copies the model's list into mRSSList
 * through bind(). The host must call setViewListener before the user can click items or menu
 * entries, and must call destroy to unregister from the model. handleError shows at most one error
 * dialog at a time, and setLoadingProgress swaps a progress view with the list.
 */
package com.zalvono.DSdownload.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.adapters.RSSListAdapter;
import com.zalvono.DSdownload.events.Event;
import com.zalvono.DSdownload.events.EventListener;
import com.zalvono.DSdownload.models.RSSListModel;
import com.zalvono.DSdownload.models.RSSModel;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.widgets.CustomAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class RSSListView extends RelativeLayout {
    private static final String TAG = "RSSListView";

    private CustomAlertDialog mAlertDialog;
    private Context mContext;
    /**
     * Backing list handed to the adapter in the constructor; it is only changed in place with set,
     * add and remove, so the adapter keeps seeing the same instance.
     */
    private List<RSSModel> mRSSList;
    private ListView mRSSListView;
    private RSSListAdapter mRSSListAdapter;
    private ViewListener viewListener;
    private RelativeLayout mLoadingProgress;
    private RSSListModel model = RSSListModel.getInstance();

    /**
     * The adapter receives the same listener, so callbacks it raises reach the host set here.
     */
    public void setViewListener(ViewListener listener) {
        viewListener = listener;

        if (mRSSListAdapter != null) {
            mRSSListAdapter.setViewListener(listener);
        }
    }

    /**
     * View change listeners
     */
    public EventListener rssListListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // An update to a single feed also triggers a full rebind of every row.
            bind();
        }
    };

    public EventListener rssListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            bind();
        }
    };

    /**
     * Creates the view when it is inflated from an XML layout.
     */
    public RSSListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        mRSSList = new ArrayList<>();
        // The adapter is built in the constructor, before inflation, so setViewListener can
        // forward to it at any time.
        mRSSListAdapter = new RSSListAdapter(mContext, mRSSList);
    }

    public void destroy() {
        // Removes the two listeners added in onFinishInflate so the model stops calling bind on
        // this view.
        model.removeListener("rssListChanged", rssListListener);
        model.removeListener("rssUpdated", rssListener);
    }

    /**
     * Populates the view based on the model object
     */
    private void bind() {
        // Copies the model list position by position, then trims leftovers; for example, with 5
        // local entries and 3 model entries, indices 0 to 2 are replaced and indices 3 and 4 are
        // removed.
        int i = 0;
        for (; i < model.getRSSList().size(); i++) {
            bind(i);
        }
        // drop entries beyond the model's list size
        while (i < mRSSList.size()) {
            // Removing at the same index i shifts the next entry down into i, so the loop ends
            // once the size reaches i.
            mRSSList.remove(i);
        }
        mRSSListAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the entry at index or appends it; the index is not checked against the model list's
     * upper bound here.
     */
    public void bind(int index) {
        if (index < 0) { // invalid index
            return;
        }
        RSSModel rss = model.getRSSList().get(index);
        // A null model entry is skipped, so later entries move up one place: model [a, null, c]
        // into an empty list gives [a, c].
        if (rss == null) { // invalid rss
            return;
        }
        if (index < mRSSList.size()) {
            mRSSList.set(index, rss);
        } else {
            mRSSList.add(rss);
        }
        mRSSListAdapter.notifyDataSetChanged();
    }

    /**
     * Called after the view has been inflated from XML
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        /*
         * Get the references of views
         */
        mRSSListView = (ListView)findViewById(R.id.rss_list);
        mLoadingProgress = (RelativeLayout)findViewById(R.id.loading_progress);
        mRSSListView.setTextFilterEnabled(true);
        mRSSListView.setClickable(true);
        mRSSListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mRSSList directly, which matches the adapter's rows because
                // both use the same list.
                viewListener.onRSSSelectTask(mRSSList.get(position));
            }
        });
        mRSSListView.setAdapter(mRSSListAdapter);
        // Listeners are registered only once the list view exists, then bind fills it with the
        // current model state.
        model.addListener("rssListChanged", rssListListener);
        model.addListener("rssUpdated", rssListener);
        bind();
    }

    /**
     * Callbacks for view
     */
    public interface ViewListener {
        void onRSSSelectTask(RSSModel rss);

        void onUpdateRSSFeed(RSSModel rss, int index);

        void onUpdateAllRSSFeed();

        void onLogout();

        void onNavigateSettingsActivity();
    }

    public void handleError(final Common.ConnectionInfo connInfo, final boolean isLogout) {
        // Assumes the view's Context is an Activity; no dialog is shown while it is finishing.
        if (((Activity)mContext).isFinishing()) {
            return;
        }
        // If an earlier error dialog is still on screen, the new error is dropped rather than
        // stacked.
        if (mAlertDialog != null) {
            if (mAlertDialog.isShowing()) {
                return;
            }
        }
        String title = mContext.getString(R.string.str_tab_title_rss);
        String message = mContext.getString(connInfo.getStringResId());
        mAlertDialog = new CustomAlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Logs out either when the error type requires it or when the caller
                        // forces it through isLogout.
                        if (Utils.shouldLogout(connInfo) || isLogout) {
                            viewListener.onLogout();
                        }
                    }
                })
                .create();
        mAlertDialog.show();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps repeated calls from adding the feed menu items twice.
        menu.clear();
        inflater.inflate(R.menu.menu_rss_feed, menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.update_all_rss_feed:
                viewListener.onUpdateAllRSSFeed();
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Does nothing until onFinishInflate has found both views; the progress view and the list are
     * always shown in opposite states.
     */
    public void setLoadingProgress(boolean isVisible) {
        if (mLoadingProgress == null
                || mRSSListView == null) {
            return;
        }
        if (isVisible) {
            mLoadingProgress.setVisibility(View.VISIBLE);
            mRSSListView.setVisibility(View.GONE);
        } else {
            mLoadingProgress.setVisibility(View.GONE);
            mRSSListView.setVisibility(View.VISIBLE);
        }
    }
}
