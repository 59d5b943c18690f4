/*
 * Application subclass that, on creation, sets up key storage, the HTTP client context and relay
 * entries, migrates stored cookies, and wires broadcasts so relay updates run on foreground and on
 * connectivity changes. The constructor stores the instance in a static field that getContext
 * reads, so the static helpers work only once the application object exists. The login URL helpers
 * keep one string in the private "settings" preferences.
 */
package com.zalvono.DSdownload;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Log;

import com.zalvono.DSdownload.receivers.ConnectivityReceiver;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.sylib.application.FgBgApplication;
import com.zalvono.sylib.security.KeyStoreHelper;
import com.zalvono.sylib.syhttp3.SyHttpClient;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;

import java.net.MalformedURLException;
import java.net.URL;

public class App extends FgBgApplication {
    private static App sInstance;
    private static final String TAG = App.class.getSimpleName();

    public App() {
        sInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        KeyStoreHelper.initDefaultSingleton(this);
        SyHttpClient.setContext(getApplicationContext());

        RelayUtil.clearAllRelayRecords();

        String pkgName = getPackageName();

        RelayUtil.addRelayInfo(pkgName,
                "http", new String[]{"dsm"},
                new String[]{"/webman/pingpong.cgi"});
        RelayUtil.addRelayInfo(pkgName,
                "https", new String[]{"dsm_https"},
                new String[]{"/webman/pingpong.cgi"});

        Utils.migrateEncryptCookie(this);

        // Each return to the foreground sends the same UPDATE_RELAY action that the receiver
        // registered below listens for, limited to this package by setPackage.
        registerForegroundBackgroundListener(new ForegroundBackgroundListener() {
            @Override
            public void onForeground() {
                Intent intent = new Intent();
                intent.setAction("com.zalvono.sylib.syhttp3.UPDATE_RELAY");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }

            @Override
            public void onBackground() {
                // nothing to do when move to background
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.zalvono.sylib.syhttp3.UPDATE_RELAY");
        // One ConnectivityReceiver handles both network changes and the relay-update action,
        // including the broadcast sent by the foreground listener.
        registerReceiver(new ConnectivityReceiver(), filter);
    }

    public static Context getContext() {
        return sInstance.getApplicationContext();
    }

    /**
     * The default is an empty string, which new URL rejects, so this returns null when no login
     * URL has been saved or the stored value is malformed; callers must check for null.
     */
    public static URL getLoginDiskStationURL() {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        String url = sharedPreferences.getString("loginUrl", "");
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            Log.e(TAG, "getLoginDiskStationURL: ", e);
            return null;
        }
    }

    /**
     * url must not be null, since toString is called on it; apply writes the preference
     * asynchronously.
     */
    public static void setLoginDiskStationURL(URL url) {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("loginUrl", url.toString()).apply();
    }

}
