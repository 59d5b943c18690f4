/*
 * Stand-in for the maker's library: the release version last seen (prefs "sylib_help", key
 * "release_version", "" when none) and the version name of the build.
 */
package com.zalvono.sylib.ui3.help;

import android.content.Context;
import android.content.pm.PackageManager;

public class HelpPreferences {
    private static final String PREFS = "sylib_help";
    private static final String KEY_RELEASE_VERSION = "release_version";

    public static String getReleaseVersion(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_RELEASE_VERSION, "");
    }

    public static void setReleaseVersion(Context context, String version) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_RELEASE_VERSION, version).commit();
    }

    /**
     * The versionName of the app's package, "" when it has none.
     */
    public static String getReleaseVersionInBuild(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
