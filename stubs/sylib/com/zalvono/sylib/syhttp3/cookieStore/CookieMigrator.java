/*
 * Stand-in for the maker's library: a versioned one-time copy of the plain cookie prefs into the
 * encrypted ones of CipherPersistentCookieStore. The versions are kept in the prefs
 * "sylib_cookie_version" under the caller's key.
 */
package com.zalvono.sylib.syhttp3.cookieStore;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class CookieMigrator {
    private static final String PREFS_VERSION = "sylib_cookie_version";

    public static boolean isNeedMigrate(Context context, String versionKey, int targetVersion) {
        return getCookiePrefVersion(context, versionKey, 0) < targetVersion;
    }

    public static int getCookiePrefVersion(Context context, String versionKey, int defaultVersion) {
        return context.getSharedPreferences(PREFS_VERSION, Context.MODE_PRIVATE).getInt(versionKey, defaultVersion);
    }

    public static void updateCookieVersion(Context context, String versionKey, int version) {
        context.getSharedPreferences(PREFS_VERSION, Context.MODE_PRIVATE).edit().putInt(versionKey, version).commit();
    }

    /**
     * Copies each entry of the plain prefs into the cipher prefs, encrypted, and clears the plain
     * ones when asked.
     */
    public static void migrateToCipherPrefs(Context context, String fromPrefs, String toPrefs, boolean deleteOld) {
        SharedPreferences from = context.getSharedPreferences(fromPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor to = context.getSharedPreferences(toPrefs, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, ?> entry : from.getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                String encrypted = CipherPersistentCookieStore.encrypt(context, (String) entry.getValue());
                if (encrypted != null) {
                    to.putString(entry.getKey(), encrypted);
                }
            }
        }
        to.commit();
        if (deleteOld) {
            from.edit().clear().commit();
        }
    }
}
