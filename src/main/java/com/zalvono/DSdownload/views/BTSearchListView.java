/*
 * Shows torrent search results held by the shared BTSearchListModel singleton, along with a search
 * box, a result count, a category label, a loading overlay and error dialogs. After inflation it
 * finds its child views, registers four named listeners on the model and calls bind() to show the
 * current state. Each later model event refreshes only the part of the screen it concerns. User
 * actions (submitting a query, tapping a result, confirming a logout) go to the ViewListener,
 * which must be set before they happen, and destroy() removes the same listener instances when the
 * view is discarded.
 */
package com.zalvono.DSdownload.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.adapters.BTSearchListAdapter;
import com.zalvono.DSdownload.events.Event;
import com.zalvono.DSdownload.events.EventListener;
import com.zalvono.DSdownload.models.BTSearchListModel;
import com.zalvono.DSdownload.models.BTSearchModel;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.vos.DLSBTSearchCategoryVo;
import com.zalvono.DSdownload.widgets.CustomAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BTSearchListView extends RelativeLayout {
    private static final String TAG = "BTSearchListView";

    private Context mContext;
    private BTSearchListModel model;
    /**
     * The adapter shares this result list. It is replaced by the model's list on each bind or list
     * change, and item clicks index into it.
     */
    private List<BTSearchModel> mSearchList;
    private BTSearchListAdapter mSearchListAdapter;
    /**
     * Holds the last error dialog so that a second error is ignored while one is still visible.
     */
    private CustomAlertDialog mAlertDialog;

    // UI
    private TextView mTotalTextView;
    private TextView mCategoryTextView;
    private SearchView mSearchView;
    private ListView mBTSearchListView;
    private ImageView mBackground;
    private RelativeLayout mLoadingProgress;

    private ViewListener viewListener;
    /**
     * Also hands the listener to the adapter, which the constructor creates, so row actions reach
     * the same callback.
     */
    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;

        if (mSearchListAdapter != null) {
            mSearchListAdapter.setViewListener(viewListener);
        }
    }

    public BTSearchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        model = BTSearchListModel.getInstance();
        mSearchList = new ArrayList<>();
        // The adapter starts on an empty list, and real data arrives through bind() once the view
        // is inflated.
        mSearchListAdapter = new BTSearchListAdapter(mContext, mSearchList);
    }

    /**
     * Unregisters the four listeners added in onFinishInflate(). The event names and listener
     * fields must match the ones used there for each removal to pair with its registration.
     */
    public void destroy() {
        this.model.removeListener("keywordChanged", keywordListener);
        this.model.removeListener("btSearchListChanged", searchListListener);
        this.model.removeListener("isLoading", loadingListener);
        this.model.removeListener("categoryChanged", categoryListener);
    }

    /**
     * Pulls the full current state from the model in one pass: results, empty background, count,
     * category label and search text. It repeats what the list and category listeners do
     * separately, for the first display.
     */
    private void bind() {
        mSearchList = model.getSearchList();
        mSearchListAdapter.setSearchList(mSearchList);
        mSearchListAdapter.notifyDataSetChanged();

        if (mBackground != null) {
            // The background image shows only when there are no results.
            if (mSearchList.size() > 0) {
                mBackground.setVisibility(GONE);
            } else {
                mBackground.setVisibility(VISIBLE);
            }
        }

        // For 3 results the label is 3, a space, then the items string, with the number formatted
        // in the default locale.
        String total = String.format(Locale.getDefault(), "%d %s", mSearchList.size(), mContext.getString(R.string.str_items));
        mTotalTextView.setText(total);


        // Category
        DLSBTSearchCategoryVo.CategoryVo category = this.model.getCategory();

        // A missing category or an empty id ends bind() here, so the search box query below is not
        // synced in that case.
        if (category == null) {
            return;
        }

        String id = category.getId();
        if (TextUtils.isEmpty(id)) {
            return;
        }

        // The id _allcat_, in any letter case, shows the all-categories string instead of the
        // category title.
        if (id.equalsIgnoreCase("_allcat_")) {
            mCategoryTextView.setText(R.string.str_allcategory);
        } else {
            mCategoryTextView.setText( model.getCategory().getTitle() );
        }

        if (mSearchView != null) {
            mSearchView.setQuery(this.model.getKeyword(), false);
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // UI
        mBackground = (ImageView) this.findViewById(R.id.bg);
        mTotalTextView = (TextView) this.findViewById(R.id.total_item);
        mCategoryTextView = (TextView) this.findViewById(R.id.category);
        mSearchView = (SearchView) this.findViewById(R.id.search);
        mBTSearchListView = (ListView) this.findViewById(R.id.btsearch_list);
        mLoadingProgress = (RelativeLayout) this.findViewById(R.id.loading_progress);

        // The search box is optional in the layout, while the list view below is assumed present.
        if (mSearchView != null) {
            // Show the search box expanded
            mSearchView.onActionViewExpanded();

            // Search box listener
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return onViewSearch(query);
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Do nothing
                    return true;
                }
            });
        }

        mBTSearchListView.setTextFilterEnabled(true);
        mBTSearchListView.setClickable(true);
        mBTSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes mSearchList directly, which is the same list the adapter
                // shows.
                BTSearchModel model = mSearchList.get(i);
                viewListener.onSelect(model);
            }
        });
        mBTSearchListView.setAdapter(mSearchListAdapter);

        // Listeners are registered only after the child views are found, because their handlers
        // write to those views.
        this.model.addListener("keywordChanged", keywordListener);
        this.model.addListener("btSearchListChanged", searchListListener);
        this.model.addListener("isLoading", loadingListener);
        this.model.addListener("categoryChanged", categoryListener);

        // bind() covers any state the model held before these listeners existed.
        bind();
    }

    /**
     * Trims the query. A non-blank query clears the current rows, reattaches the adapter so the
     * list resets, and passes the trimmed text to onSearch, returning true. A blank or
     * whitespace-only query returns false, which leaves SearchView to its default submit handling.
     */
    public boolean onViewSearch(String query) {
        String name = query.trim();
        if (name.length() > 0) {
            mSearchListAdapter.clear();
            mBTSearchListView.setAdapter(mSearchListAdapter);

            viewListener.onSearch(name);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows one error dialog for a connection failure unless the host Activity is finishing or
     * another dialog is already up, so repeated errors don't stack. mContext is cast to Activity,
     * so this view must be created with an Activity context.
     */
    public void handleError(final Common.ConnectionInfo connInfo, final boolean isLogout) {
        if (((Activity) mContext).isFinishing()) {
            return;
        }

        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return;
        }

        String title = mContext.getString(R.string.str_search_torrent);
        String message = mContext.getString(connInfo.getStringResId());
        mAlertDialog = new CustomAlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Logout runs only when the connection info calls for it or the caller
                        // forced it with isLogout.
                        if (Utils.shouldLogout(connInfo) || isLogout) {
                            mAlertDialog.dismiss();
                            viewListener.onLogout();
                        }
                    }
                })
                .create();
        mAlertDialog.show();
    }

    /**
     * Follows the same flow as the ConnectionInfo overload, with the message and the logout
     * decision taken from an ErrorInfo.
     */
    public void handleError(final Common.ErrorInfo errInfo, final boolean isLogout) {
        if (((Activity) mContext).isFinishing()) {
            return;
        }

        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return;
        }

        String title = mContext.getString(R.string.str_search_torrent);
        String message = mContext.getString(errInfo.getStringResId());
        mAlertDialog = new CustomAlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        if (Utils.shouldLogout(errInfo) || isLogout) {
                            mAlertDialog.dismiss();
                            viewListener.onLogout();
                        }
                    }
                })
                .create();
        mAlertDialog.show();
    }

    /**
     * Does nothing if either view is missing from the layout. While loading, the spinner replaces
     * the list and the empty background is hidden. When loading ends the list returns, but the
     * background stays hidden until the next bind or list change sets it.
     */
    private void setLoadingProgress(boolean isLoading) {
        if (mLoadingProgress == null || mBTSearchListView == null) {
            return;
        }

        if (isLoading) {
            mLoadingProgress.setVisibility(VISIBLE);
            mBTSearchListView.setVisibility(GONE);

            if (mBackground != null) {
                mBackground.setVisibility(GONE);
            }
        } else {
            mLoadingProgress.setVisibility(GONE);
            mBTSearchListView.setVisibility(VISIBLE);
        }
    }

    // == EVENT LISTENER =========================================
    public EventListener keywordListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            viewListener.onUpdateKeyword(model.getKeyword());
            if (mSearchView != null)
                mSearchView.setQuery(model.getKeyword(), false);
        }
    };

    /**
     * Mirrors the result part of bind() whenever the model's list changes.
     */
    public EventListener searchListListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            mSearchList = model.getSearchList();
            mSearchListAdapter.setSearchList(mSearchList);
            mSearchListAdapter.notifyDataSetChanged();

            if (mBackground != null) {
                if (mSearchList.size() > 0) {
                    mBackground.setVisibility(GONE);
                } else {
                    mBackground.setVisibility(VISIBLE);
                }
            }

            String total = String.format(Locale.getDefault(), "%d %s", mSearchList.size(), mContext.getString(R.string.str_items));
            mTotalTextView.setText(total);
        }
    };

    /**
     * Reads the loading flag from the model rather than from the event, so the view matches the
     * model's value at the time of the event.
     */
    public EventListener loadingListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            setLoadingProgress( model.isLoading());
        }
    };

    /**
     * Uses the same category logic as bind(), without touching the search box.
     */
    public EventListener categoryListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // Category
            DLSBTSearchCategoryVo.CategoryVo category = model.getCategory();

            if (category == null) {
                return;
            }

            String id = category.getId();
            if (TextUtils.isEmpty(id)) {
                return;
            }

            if (id.equalsIgnoreCase("_allcat_")) {
                mCategoryTextView.setText(R.string.str_allcategory);
            } else {
                mCategoryTextView.setText( model.getCategory().getTitle() );
            }
        }
    };



    /**
     * Callbacks to the host. onDownloadTask is not called from this class, though the adapter
     * receives the same listener.
     */
    public interface ViewListener {
        void onLogout();
        void onUpdateKeyword(String keyword);
        void onSelect(BTSearchModel searchModel);
        void onSearch(String keyword);
        void onDownloadTask(BTSearchModel searchModel);
    }
}
