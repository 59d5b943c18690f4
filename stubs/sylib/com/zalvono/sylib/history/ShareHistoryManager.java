/*
 * Stand-in for the maker's library: the login history of one app, kept in the prefs
 * "sylib_history_<appId>": the saved logins (latest first, one per host and account), the
 * auto-login record and its flag. Listeners are called on the main thread.
 * queryHistoryFromOtherApp is a plain stand-in: there are no other apps here, so it finds nothing.
 */
package com.zalvono.sylib.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareHistoryManager {
    private static final String KEY_RECORDS = "records";
    private static final String KEY_AUTO_LOGIN = "auto_login";
    private static final String KEY_AUTO_LOGIN_ENABLED = "auto_login_enabled";

    private static final Map<String, ShareHistoryManager> sInstances = new HashMap<>();

    private final SharedPreferences mPrefs;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public enum SynoService {
        DSM(5000, 5001),
        // No defaults of its own here; the app reads DSM's only.
        DOWNLOAD(5000, 5001);

        private final int mHttpPort;
        private final int mHttpsPort;

        SynoService(int httpPort, int httpsPort) {
            mHttpPort = httpPort;
            mHttpsPort = httpsPort;
        }

        public int getDefaultHttpPort() {
            return mHttpPort;
        }

        public int getDefaultHttpsPort() {
            return mHttpsPort;
        }
    }

    public interface QueryLoginInfoListener {
        void onGetAutoLoginInfo(HistoryRecord loginInfo);

        void onGetLatestLoginInfo(HistoryRecord loginInfo);

        void onGetLatestLoginFullInfo(HistoryRecord loginInfo);

        void onQueryLoginInfoFail();
    }

    private ShareHistoryManager(Context context, String appId) {
        mPrefs = context.getSharedPreferences("sylib_history_" + appId, Context.MODE_PRIVATE);
    }

    public static synchronized ShareHistoryManager getInstance(Context context, String appId) {
        ShareHistoryManager manager = sInstances.get(appId);
        if (manager == null) {
            manager = new ShareHistoryManager(context.getApplicationContext(), appId);
            sInstances.put(appId, manager);
        }
        return manager;
    }

    public synchronized void disableAutoLogin() {
        mPrefs.edit().putBoolean(KEY_AUTO_LOGIN_ENABLED, false).commit();
    }

    /**
     * Calls back, on the main thread, with the auto-login record when enabled, else with the
     * latest record, else fails.
     */
    public void getLoginInfo(final QueryLoginInfoListener listener) {
        final HistoryRecord autoLogin;
        final HistoryRecord latest;
        synchronized (this) {
            List<HistoryRecord> records = getAllHistory();
            latest = records.isEmpty() ? null : records.get(0);
            autoLogin = mPrefs.getBoolean(KEY_AUTO_LOGIN_ENABLED, false)
                    ? find(records, mPrefs.getString(KEY_AUTO_LOGIN, null)) : null;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (autoLogin != null) {
                    listener.onGetAutoLoginInfo(autoLogin);
                } else if (latest != null) {
                    listener.onGetLatestLoginInfo(latest);
                } else {
                    listener.onQueryLoginInfoFail();
                }
            }
        });
    }

    /**
     * Plain stand-in: no other apps share their history here, so nothing is imported.
     */
    public void queryHistoryFromOtherApp(final HistoryQueryListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onHistoryQueryComplete();
            }
        });
    }

    /**
     * Puts the record first, replacing the one of the same host and account; it becomes the
     * auto-login record when stayLogin, else the auto-login record is cleared.
     */
    public synchronized void saveLoginInfo(HistoryRecord record, boolean stayLogin) {
        List<HistoryRecord> records = getAllHistory();
        removeSame(records, record);
        records.add(0, record);
        SharedPreferences.Editor editor = mPrefs.edit();
        write(editor, records);
        if (stayLogin) {
            editor.putString(KEY_AUTO_LOGIN, key(record)).putBoolean(KEY_AUTO_LOGIN_ENABLED, true);
        } else {
            editor.remove(KEY_AUTO_LOGIN).putBoolean(KEY_AUTO_LOGIN_ENABLED, false);
        }
        editor.commit();
    }

    public synchronized List<HistoryRecord> getAllHistory() {
        List<HistoryRecord> records = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(mPrefs.getString(KEY_RECORDS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                records.add(new HistoryRecord(o.getString("host"), o.getString("account"), o.getString("third"),
                        o.getInt("port"), o.getString("password"), o.getBoolean("https"),
                        SynoService.valueOf(o.getString("service"))));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IllegalStateException("Unreadable login history", e);
        }
        return records;
    }

    public synchronized void deleteAllHistory() {
        mPrefs.edit().clear().commit();
    }

    /**
     * Deletes the record of the same host and account (and the auto-login record if it is that
     * one).
     */
    public synchronized void deleteHistory(HistoryRecord record) {
        List<HistoryRecord> records = getAllHistory();
        removeSame(records, record);
        SharedPreferences.Editor editor = mPrefs.edit();
        write(editor, records);
        if (key(record).equals(mPrefs.getString(KEY_AUTO_LOGIN, null))) {
            editor.remove(KEY_AUTO_LOGIN);
        }
        editor.commit();
    }

    private static String key(HistoryRecord record) {
        return record.mHost.toLowerCase() + "\n" + record.mAccount;
    }

    private static HistoryRecord find(List<HistoryRecord> records, String key) {
        for (HistoryRecord record : records) {
            if (key(record).equals(key)) {
                return record;
            }
        }
        return null;
    }

    private static void removeSame(List<HistoryRecord> records, HistoryRecord record) {
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.get(i).isSameLogin(record)) {
                records.remove(i);
            }
        }
    }

    private static void write(SharedPreferences.Editor editor, List<HistoryRecord> records) {
        JSONArray array = new JSONArray();
        try {
            for (HistoryRecord r : records) {
                array.put(new JSONObject().put("host", r.mHost).put("account", r.mAccount).put("third", r.mThird)
                        .put("port", r.mPort).put("password", r.mPassword).put("https", r.mIsHttps)
                        .put("service", r.mService.name()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        editor.putString(KEY_RECORDS, array.toString());
    }
}
