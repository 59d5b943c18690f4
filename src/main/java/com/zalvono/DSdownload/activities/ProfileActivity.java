/*
 * Lists server profiles from two sources, saved login history and hosts discovered on the local
 * network, and returns the chosen one to the caller. Each resume reloads history into
 * ProfileListModel and restarts discovery under a multicast lock; when the search completes, its
 * results are written into the same model. ProfileView reports user actions through viewListener.
 * Selecting a profile puts its address, ports, account, password and https flag into the launching
 * intent, stops discovery and finishes with RESULT_OK. onDestroy stops discovery and releases the
 * lock.
 */
package com.zalvono.DSdownload.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.models.ProfileListModel;
import com.zalvono.DSdownload.models.ProfileModel;
import com.zalvono.DSdownload.views.ProfileView;
import com.zalvono.sylib.data.SynoURL;
import com.zalvono.sylib.history.HistoryRecord;
import com.zalvono.sylib.history.ShareHistoryManager;
import com.zalvono.sylib.history.task.FindHost;
import com.zalvono.sylib.history.task.NASInfo;
import com.zalvono.sylib.history.util.BroadcastLocker;
import com.zalvono.sylib.history.util.BroadcastLockerFactory;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Held while network discovery runs; released and replaced on each findHost call and released
     * again in onDestroy.
     */
    private BroadcastLocker mLock = null;
    private ShareHistoryManager mShareHistoryManager;

    private ProfileListModel mProfileListModel;
    private MaterialProgressBar mProgressBar;

    private FindHost mFindHost;
    private ProfileView view;

    private ProfileView.ViewListener viewListener = new ProfileView.ViewListener() {
        @Override
        public void onSelectProfile(ProfileModel profile) {
            // The launching intent itself is returned as the result, so its original extras come
            // back alongside the profile fields.
            Intent returnIntent = getIntent();

            Bundle bundle = new Bundle();
            bundle.putString("ip", profile.getAddress());
            bundle.putLong("adminHttpPort", profile.getAdminHttpPort());
            bundle.putLong("adminHttpsPort", profile.getAdminHttpsPort());

            bundle.putString("account", profile.getAccount());
            bundle.putString("password", profile.getPassword());

            bundle.putBoolean("isHttps", profile.isHttps());

            //Add the bundle to the intent.
            returnIntent.putExtras(bundle);

            mFindHost.endThread();
            setResult(RESULT_OK, returnIntent);
            finish();
        }

        @Override
        public void onRefresh() {
            findHost();
        }

        @Override
        public void onDeleteAllHistory() {
            // Clears both the stored history and the in-memory history list that the model holds
            // for display.
            mShareHistoryManager.deleteAllHistory();
            mProfileListModel.clearHistoryProfileList();
        }

        @Override
        public void onDeleteSelectedHistory(ProfileModel profile) {
            if (profile == null) {
                return;
            }

            // Falls back to the address as shown when it cannot be parsed as a URL; otherwise the
            // parsed original host is paired with the account to build the record to delete.
            String host = profile.getAddress();
            try {
                SynoURL url = new SynoURL(profile.getAddress());
                host = url.getOriginalHost();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            HistoryRecord record = new HistoryRecord(host, profile.getAccount(), "");
            mShareHistoryManager.deleteHistory(record);
        }

        @Override
        public void onExit() {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, which is why this call
        // comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        // The root of the layout is a ProfileView, so the inflated view is cast and given the
        // listener before it becomes the content.
        view = (ProfileView) View.inflate(this, R.layout.activity_profile, null);
        view.setViewListener(viewListener);
        setContentView(view);

        mProgressBar = (MaterialProgressBar) findViewById(R.id.progress);

        // toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mProfileListModel = ProfileListModel.getInstance();
        mShareHistoryManager = ShareHistoryManager.getInstance(getApplicationContext(), "com.zalvono.dsdownload");
    }

    private void showProgressBar(boolean isShow) {
        if (isShow) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // History is reloaded and discovery restarted on every resume, so returning to the screen
        // refreshes both lists.
        findHistory();
        findHost();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        view.destroy();

        mFindHost.endThread();

        if (mLock != null) {
            mLock.release();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        view.addOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        view.handleOptionsItem(item);
        // Every menu item is reported as handled after the view processes it, so super is never
        // consulted.
        return true;
    }

    /**
     * Each history record becomes a PROFILE_HISTORY profile, and the model receives the whole set
     * as one freshly built list.
     */
    private void findHistory() {
        List<ProfileModel> profileList = new ArrayList<>();

        List<HistoryRecord> historyList = mShareHistoryManager.getAllHistory();
        for (HistoryRecord history : historyList) {
            ProfileModel profile = new ProfileModel();
            profile.setType(Common.ProfileType.PROFILE_HISTORY);
            profile.setAddress(history.getDisplayAddress());
            profile.setAccount(history.getAccount());
            profile.setPassword(history.getPassword());
            profile.setHttps(history.isHttps());

            profileList.add(profile);
        }

        mProfileListModel.setHistoryProfileList(profileList);
    }

    private void findHost() {
        // Any previous lock is released before a new one is acquired, so repeated refreshes hold
        // one lock at a time.
        if (mLock != null) {
            mLock.release();
        }
        mLock = BroadcastLockerFactory.getMulticastLock(this);
        mLock.acquire();

        // An earlier search is ended before it is replaced by a new finder.
        if (mFindHost != null) {
            mFindHost.endThread();
        }

        mFindHost = new FindHost() {
            @Override
            public void onComplete() {
                Map<String, NASInfo> nasList = getDSInfoList();
                List<ProfileModel> profileList = new ArrayList<>();

                showProgressBar(false);
                // Iteration runs inside a lock on the map itself, the usual guard when reading a
                // synchronized map that another thread may update.
                synchronized (nasList) {
                    for (NASInfo nas : nasList.values()) {
                        String ip = nas.getDSIP();
                        long port = nas.getAdminPort();

                        if (!nas.isIPAvailable()) {
                            continue;
                        }

                        String address = ip;
                        if ((Common.ADMIN_HTTP_PORT != port) && (port != 0)) {
                            address = ip + ":" + port;
                        }

                        ProfileModel profile = new ProfileModel();
                        profile.setType(Common.ProfileType.PROFILE_DS_IN_LAN);
                        profile.setAddress(nas.getDSIP());
                        profile.setName(nas.getDSName());
                        // A reported port of 0 is stored as Common.ADMIN_HTTP_PORT, while any
                        // other port, e.g. 5001, is kept as it is.
                        long findPort = nas.getAdminPort();
                        if (findPort == 0) {
                            findPort = Common.ADMIN_HTTP_PORT;
                        }
                        profile.setAdminHttpPort(findPort);

                        profileList.add(profile);
                    }

                    // Each completed search hands the model a freshly built LAN list.
                    mProfileListModel.setDSInLanProfileList(profileList);
                }
            }
        };

        // The progress bar stays visible from the start of the search until onComplete hides it.
        showProgressBar(true);
        mFindHost.startWork();
    }
}
