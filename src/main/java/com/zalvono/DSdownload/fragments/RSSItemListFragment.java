/*
 * Fragment that shows the items of one RSS feed, selected by a numeric id, and starts
 * download-task creation from a chosen item. `setItemId` and `onResume` both lead to
 * `queryRSSItemInfo`, which runs `fetchRSSItems` only once the id is nonzero and the view is
 * inflated. `fetchRSSItems` sends a LIST request with the id, and its completion listener either
 * routes the server error code to the view or groups the feed entries by date into the shared
 * `RSSItemListModel` singleton. Selecting an item puts its URL into the `TaskCreateModel`
 * singleton and starts the task-create activity for a result. An OK result opens a
 * `TaskFilesFragment` dialog. The host activity must implement `OnActivityListener`, which
 * receives the logout and pop-detail requests coming from the view.
 */
package com.zalvono.DSdownload.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.ErrorMsg;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.activities.TaskCreateActivity;
import com.zalvono.DSdownload.models.RSSItemListModel;
import com.zalvono.DSdownload.models.RSSItemModel;
import com.zalvono.DSdownload.models.TaskCreateModel;
import com.zalvono.DSdownload.net.DownloadStationRSSFeed;
import com.zalvono.DSdownload.utils.NetworkTask;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.views.RSSItemListView;
import com.zalvono.DSdownload.vos.DLSRSSFeedListVo;
import com.zalvono.DSdownload.vos.ErrorCodeVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RSSItemListFragment extends Fragment {
    public interface OnActivityListener {
        public void onLogout();
        public void onPopDetailFragment();
    }

    public String TAG = RSSItemListFragment.class.getSimpleName();

    private int mId;
    /**
     * Set when `setItemId` receives a new id, and cleared only when `queryRSSItemInfo` actually
     * starts a fetch, so an id given before the view exists is still fetched on the next
     * `onResume`.
     */
    private boolean bIdChanged = false;
    private OnActivityListener mActivityListener;
    private RSSItemListView mView;
    private RSSItemListModel mRSSItemListModel;
    private NetworkTask<Void, Void, DLSRSSFeedListVo> mFetchItemsTask;

    public void setItemId(int id) {
        // Repeating the current id does nothing. `mId` starts at 0, which `queryRSSItemInfo`
        // treats as "no feed chosen".
        if (mId == id) return;
        mId = id;
        bIdChanged = true;

        // When not resumed, the fetch is left to `onResume`, which sees `bIdChanged`.
        if (isResumed())
            queryRSSItemInfo();
    }

    public RSSItemListFragment() {
        super();
        // The model is a shared singleton, so fetched items outlive this fragment instance and let
        // `onResume` skip the network.
        mRSSItemListModel = RSSItemListModel.getInstance();
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        mView = (RSSItemListView) inflater.inflate(R.layout.fragment_rss_itemlist, container, false);
        mView.setViewListener(viewListener);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Map<String, List<RSSItemModel>> itemListMap = mRSSItemListModel.getItemListMap();
        // Refetch only when there is no cached data or the feed id changed since the last fetch.
        if (itemListMap == null || itemListMap.isEmpty() || bIdChanged) {
            queryRSSItemInfo();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed task creation is ignored.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        if (requestCode == TaskCreateActivity.REQUEST_CREATE_TASK) {
            // With RESULT_OK for this request, the extras must carry "lists", "destination" and
            // "showmode"; these go straight into the `TaskFilesFragment` dialog.
            final Bundle bundle = data.getExtras();
            final String[] filelists = bundle.getStringArray("lists");
            final String destination = bundle.getString("destination");
            final String showmode = bundle.getString("showmode");

            final TaskFilesFragment files = TaskFilesFragment.newInstance(filelists, destination, showmode);

            files.show(getFragmentManager(), TaskFilesFragment.TAG);
        }
    }

    public void queryRSSItemInfo() {
        // With id 0 or no view yet, nothing happens and `bIdChanged` keeps its value, so a later
        // call can still fetch.
        if ((mId != 0) && (null != mView)) {
            bIdChanged = false;
            fetchRSSItems();
            mView.setLoadingProgress(true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement `OnActivityListener`; otherwise attaching fails
            // with a `ClassCastException` that names the activity.
            mActivityListener = (OnActivityListener)activity;
        }
        catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Relies on `onCreateView` having run, because `mView` is used without a null check.
        return mView.selectOptionsItem(item);
    }

    private void fetchRSSItems() {
        // An unfinished earlier request is aborted before the new one takes its place in
        // `mFetchItemsTask`.
        if (mFetchItemsTask != null && !mFetchItemsTask.isComplete())
            mFetchItemsTask.abort();

        mFetchItemsTask = new DownloadStationRSSFeed<>(
                DownloadStationRSSFeed.Method.LIST,
                DLSRSSFeedListVo.class);
        mFetchItemsTask.setParam(new BasicKeyValuePair("id", Integer.toString(mId)));
        mFetchItemsTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLSRSSFeedListVo>() {

            @Override
            public void onComplete(DLSRSSFeedListVo result) {
                // A null result updates nothing, but the loading indicator is still turned off
                // below.
                if (result != null) {
                    ErrorCodeVo errVo = result.getError();
                    if (errVo != null) {
                        // A server error code is mapped to a `ConnectionInfo` and shown by the
                        // view instead of the list.
                        final Common.ConnectionInfo info = Common.ConnectionInfo.fromId(errVo.getCode());
                        handleError(info);
                    } else {
                        updateRSSItemListView(result);
                    }
                }

                mView.setLoadingProgress(false);
            }
        });

        mFetchItemsTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception exception) {
                mView.setLoadingProgress(false);
                handleError(exception);
                Log.e(TAG, "fetchRSSItems: ", exception);
            }
        });
        mFetchItemsTask.execute();
    }

    private void updateRSSItemListView(DLSRSSFeedListVo result) {
        if (result == null) return;

        DLSRSSFeedListVo.FeedsVo feeds = result.getData();
        if (feeds == null) return;

        DLSRSSFeedListVo.FeedVo[] feeditems = feeds.getFeeds();
        if (feeditems == null) return;

        // `LinkedHashMap` keeps date groups in the order each date is first seen in the feed. For
        // entries dated day A, day B, day A, the keys are A then B, and A's list holds two items.
        Map<String, List<RSSItemModel>> itemListMap = new LinkedHashMap<>();

        for(DLSRSSFeedListVo.FeedVo feed : feeditems) {
            long time = feed.getTime();
            String timeStr = Utils.getDateTimeString(time);
            String dateStr = Utils.getDateString(time);

            List<RSSItemModel> items = itemListMap.get(dateStr);
            if (items == null) {
                items = new ArrayList<>();
            }

            RSSItemModel item = new RSSItemModel();
            item.setTitle(feed.getTitle());
            item.setLastUpdated(timeStr);
            item.setSize(feed.getSize());
            item.setDownloadURI(feed.getDownladURI());
            item.setExternalLink(feed.getExternalLink());
            item.setType(Common.RSSItemType.RSS_ITEM_ITEM);
            items.add(item);

            // Putting the same list again for an existing date is harmless. This put is what
            // inserts a newly created list.
            itemListMap.put(dateStr, items);
        }

        // The whole map is replaced, not merged, so groups from an earlier feed id do not remain.
        mRSSItemListModel.setItemListMap(itemListMap);
    }

    private RSSItemListView.ViewListener viewListener = new RSSItemListView.ViewListener() {

        @Override
        public void onSelectRSSItem(RSSItemModel item) {
            onNavigateTaskCreateActivity(item.getDownloadURI());
        }

        @Override
        public void onLogout() {
            mActivityListener.onLogout();
        }

        @Override
        public void onPopup() {
            mActivityListener.onPopDetailFragment();
        }
    };

    public void onNavigateTaskCreateActivity(String selectedUrl) {
        final Bundle bundle = new Bundle();

        if (selectedUrl.startsWith("ed2k"))
            bundle.putString("type", "emule");
        else
            bundle.putString("type", "task");
        bundle.putBoolean("needAuth", false);
        final Intent intent = new Intent("com.zalvono.DSdownload.TASK_CREATE");
        intent.putExtras(bundle);

        // The URL travels to the task-create screen through the `TaskCreateModel` singleton, not
        // through the intent extras.
        TaskCreateModel model = TaskCreateModel.getInstance();
        model.setUrl(selectedUrl);

        startActivityForResult(intent, TaskCreateActivity.REQUEST_CREATE_TASK);
    }

    public void handleError(Exception exception) {
        // Exceptions are first turned into a `ConnectionInfo` by `ErrorMsg`, so both kinds of
        // failure reach the view the same way.
        final Common.ConnectionInfo error = ErrorMsg.handleError(exception);
        handleError(error);
    }

    public void handleError(Common.ConnectionInfo error) {
        mView.handleError(error);
    }

    public void clearModel() {
        mRSSItemListModel.clearModel();
    }
}
