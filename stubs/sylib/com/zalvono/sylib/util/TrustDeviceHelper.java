/*
 * Stand-in for the maker's library: the server's trusted-device id of each host and account, kept
 * in the prefs "sylib_trust_device".
 */
package com.zalvono.sylib.util;

import android.content.Context;
import android.content.SharedPreferences;

public class TrustDeviceHelper {
    private static TrustDeviceHelper sInstance;

    private final SharedPreferences mPrefs;

    private TrustDeviceHelper(Context context) {
        mPrefs = context.getSharedPreferences("sylib_trust_device", Context.MODE_PRIVATE);
    }

    public static synchronized TrustDeviceHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TrustDeviceHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Null when none was added.
     */
    public String getDeviceId(String host, String account) {
        return mPrefs.getString(key(host, account), null);
    }

    public void addDeviceId(String host, String account, String deviceId) {
        mPrefs.edit().putString(key(host, account), deviceId).commit();
    }

    private static String key(String host, String account) {
        return host + "\n" + account;
    }
}
