/*
 * Lists the server's RSS feed sites, polling the list every five seconds while the fragment is
 * resumed and letting the user refresh one or all feeds. The runnable starts a fetch only when
 * mIsFeedQuerying is false and sets it; the fetch callbacks flip it back and schedule the next
 * poll, so polls never overlap. Fetched sites are converted into RSSModel objects and stored in
 * the shared RSSListModel singleton. A refresh sends the chosen ids to the server and, on success,
 * asks for an immediate poll. The host activity must implement OnActivityListener, which handles
 * detail navigation and logout.
 */
package com.zalvono.DSdownload.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.ErrorMsg;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.models.RSSListModel;
import com.zalvono.DSdownload.models.RSSModel;
import com.zalvono.DSdownload.net.DownloadStationRSSSite;
import com.zalvono.DSdownload.utils.NetworkTask;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.views.RSSListView;
import com.zalvono.DSdownload.vos.BasicVo;
import com.zalvono.DSdownload.vos.DLSRSSSiteListVo;
import com.zalvono.DSdownload.vos.ErrorCodeVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.util.ArrayList;
import java.util.List;

public class RSSFeedListFragment extends Fragment {
    public static final String TAG = RSSFeedListFragment.class.getSimpleName();

    /**
     * Delay in milliseconds between the end of one poll and the start of the next.
     */
    private static final int FIVE_SECONDS = 5000;

    private RSSListView mView = null;
    private RSSListModel mRSSListModel;
    private OnActivityListener mActivityListener;

    private NetworkTask<Void, Void, DLSRSSSiteListVo> mFetchDLSRSSSiteTask;
    private NetworkTask<Void, Void, BasicVo> mRefreshRSSSiteTask;

    /**
     * True while a list fetch started by the periodic runnable is running; it guards against
     * starting a second one.
     */
    private boolean mIsFeedQuerying = false;

    private Handler mPeriodicQueryHandler = new Handler();
    private Runnable mPeriodicQueryTask = new Runnable() {
        @Override
        public void run() {
            if (!mIsFeedQuerying) {
                // Flips false to true, marking a fetch as running until a callback flips it back.
                mIsFeedQuerying = !mIsFeedQuerying;
                fetchRSS();
            }
        }
    };

    private RSSListView.ViewListener viewListener = new RSSListView.ViewListener() {
        @Override
        public void onRSSSelectTask(RSSModel select) {
            mActivityListener.onReplaceRSSDetailFragment(select);
        }

        @Override
        public void onUpdateAllRSSFeed() {
            refreshAllRSS();
        }

        @Override
        public void onUpdateRSSFeed(RSSModel rssModel, int rssId) {
            // Only a feed still present in the model is marked as updating, and the list is set
            // again so the model holds the change.
            List<RSSModel> rssList = mRSSListModel.getRSSList();
            if (rssList.contains(rssModel)) {
                rssModel.setIsUpdating(true);
                mRSSListModel.setRSSList(rssList);
            }

            refreshRSS(Integer.toString(rssId));
        }

        @Override
        public void onNavigateSettingsActivity() {
            // The large_screen resource picks the tablet or phone settings activity action.
            boolean isTablet = getResources().getBoolean(R.bool.large_screen);
            Intent it;
            if (isTablet) {
                it = new Intent("com.zalvono.DSdownload.TABLET_SETTINGS");
            } else {
                it = new Intent("com.zalvono.DSdownload.SETTINGS");
            }
            startActivity(it);
        }

        @Override
        public void onLogout() {
            mActivityListener.onLogout();
        }
    };

    public interface OnActivityListener {
        public void onReplaceRSSDetailFragment(RSSModel select);

        public void onLogout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = (RSSListView) inflater
            .inflate(R.layout.fragment_rsslist, container, false);
        mView.setViewListener(viewListener);
        mRSSListModel = RSSListModel.getInstance();

        // The spinner shows only while the shared model is empty; a list kept from an earlier
        // visit is shown without it.
        if (mView != null && mRSSListModel.getRSSList().size() == 0) {
            mView.setLoadingProgress(true);
        }

        return mView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mActivityListener = (OnActivityListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag first makes the run() below fetch right away.
        mIsFeedQuerying = false;
        mPeriodicQueryTask.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes any poll queued with a delay so none fires while paused.
        mPeriodicQueryHandler.removeCallbacks(mPeriodicQueryTask);
        mIsFeedQuerying = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mView.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mView.onOptionsItemSelected(item);
    }

    public void fetchRSS() {
        if (mFetchDLSRSSSiteTask != null && !mFetchDLSRSSSiteTask.isComplete()) {
            mFetchDLSRSSSiteTask.abort();
        }

        mFetchDLSRSSSiteTask = new DownloadStationRSSSite<DLSRSSSiteListVo>(DownloadStationRSSSite.Method.LIST,
                DLSRSSSiteListVo.class);
        mFetchDLSRSSSiteTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLSRSSSiteListVo>() {
            @Override
            public void onComplete(DLSRSSSiteListVo entities) {
                // Toggled rather than assigned, so it returns to false after the fetch that the
                // runnable marked as running.
                mIsFeedQuerying = !mIsFeedQuerying;
                // The next poll is queued five seconds after this one finishes, whether or not the
                // response held an error.
                mPeriodicQueryHandler.postDelayed(mPeriodicQueryTask, FIVE_SECONDS);

                if (entities != null) {
                    ErrorCodeVo errVo = entities.getError();
                    if (errVo != null) {
                        Common.ConnectionInfo errInfo = Common.ConnectionInfo.fromId(errVo.getCode());
                        handleError(errInfo, true);
                    } else {
                        updateRSSListView(entities);
                    }
                }
                mView.setLoadingProgress(false);
            }
        });
        mFetchDLSRSSSiteTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                mView.setLoadingProgress(false);
                Log.e(TAG, "fetchRSS: ", e);

                Common.ConnectionInfo errInfo = ErrorMsg.handleError(e);
                // Only errors that call for logout are shown; others are logged and retried.
                if (Utils.shouldLogout(errInfo)) {
                    handleError(errInfo, true);
                }

                mIsFeedQuerying = !mIsFeedQuerying;
                // After a failure the poll is posted with no delay, so retries follow each other
                // without the five-second gap.
                mPeriodicQueryHandler.post(mPeriodicQueryTask);
            }
        });

        mFetchDLSRSSSiteTask.execute();
    }

    public void refreshAllRSS() {
        List<RSSModel> rssList = mRSSListModel.getRSSList();

        for (RSSModel rss : rssList) {
            rss.setIsUpdating(true);
        }

        mRSSListModel.setRSSList(rssList);

        StringBuilder sb = new StringBuilder();
        for (RSSModel rss : rssList) {
            // Ids are joined with a trailing comma, e.g. feeds 3 and 7 give "3,7,".
            sb.append(Integer.toString(rss.getId())).append(',');
        }
        String rssIds = sb.toString();
        refreshRSS(rssIds);
    }

    public void refreshRSS(String rssIds) {
        // Like fetchRSS, a running refresh is aborted so a new one replaces it.
        if (RSSFeedListFragment.this.mRefreshRSSSiteTask != null &&
                !RSSFeedListFragment.this.mRefreshRSSSiteTask.isComplete()) {
            RSSFeedListFragment.this.mRefreshRSSSiteTask.abort();
        }

        mRefreshRSSSiteTask = new DownloadStationRSSSite<BasicVo>(DownloadStationRSSSite.Method.REFRESH, BasicVo.class);
        mRefreshRSSSiteTask.setParam(new BasicKeyValuePair("id", rssIds));
        mRefreshRSSSiteTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<BasicVo>() {
            @Override
            public void onComplete(BasicVo response) {
                if (response == null) {
                    // empty response
                    return;
                }

                ErrorCodeVo errVo = response.getError();
                if (errVo != null) {
                    Common.ConnectionInfo errInfo = Common.ConnectionInfo.fromId(errVo.getCode());
                    handleError(errInfo);
                } else {
                    // A successful refresh triggers an immediate poll, which starts a fetch only
                    // if none is already running.
                    mPeriodicQueryHandler.post(mPeriodicQueryTask);
                }
            }
        });
        mRefreshRSSSiteTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                handleError(e);
                Log.e(TAG, "refreshRSS: ", e);
            }
        });

        mRefreshRSSSiteTask.execute();
    }

    private void updateRSSListView(DLSRSSSiteListVo entities) {
        if (entities == null) {
            return;
        }

        // Each site from the response becomes a new RSSModel, and the whole list replaces the
        // model's contents.
        List<RSSModel> rssList = new ArrayList<RSSModel>();
        List<DLSRSSSiteListVo.RSSVo.SiteVo> siteList = entities.getData().getSites();

        for (DLSRSSSiteListVo.RSSVo.SiteVo site : siteList) {
            RSSModel rss = new RSSModel();
            rss.setId(site.getId());
            rss.setTitle(site.getTitle());
            rss.setUrl(site.getUrl());
            rss.setIsUpdating(site.getIsUpdating());
            rss.setLastUpdate(site.getLastUpdate());
            rssList.add(rss);
        }

        mRSSListModel.setRSSList(rssList);
    }

    public void handleError(Exception e) {
        handleError(ErrorMsg.handleError(e));
    }

    public void handleError(Common.ConnectionInfo errInfo) {
        // Errors from refresh are shown without the logout check.
        mView.handleError(errInfo, false);
    }

    public void handleError(Common.ConnectionInfo errInfo, boolean checkLogout) {
        mView.handleError(errInfo, checkLogout);
    }

    public void clearModel() {
        // Empties the shared model, so the next onCreateView shows the loading spinner again.
        mRSSListModel.clearTasks();
    }
}
