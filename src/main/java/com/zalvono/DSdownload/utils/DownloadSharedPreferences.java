/*
 * Wraps the app's default SharedPreferences as a lazily created singleton that reads and writes
 * three boolean settings. The certificate-fingerprint setter also pushes the new value to the
 * shared HTTP client, and initPrefs resets the manager flag to false.
 */
package com.zalvono.DSdownload.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalvono.DSdownload.net.WebAPI;

public class DownloadSharedPreferences {

    public static DownloadSharedPreferences mInstance;
    private final String KEY_NEED_SELECT_FILES = "needSelectFiles";
    private final String KEY_IS_MANAGER = "isManager";
    private static final String KEY_VERIFY_CERT_FINGERPRINT = "verify_cert_fingerprint";

    /**
     * Creates the instance on the first call only; later calls return that instance and ignore the
     * context passed in.
     */
    public static DownloadSharedPreferences getInstance(Context context) {
        if (mInstance == null) {
            synchronized (DownloadSharedPreferences.class) {
                if (mInstance == null) {
                    mInstance = new DownloadSharedPreferences(context);
                }
            }
        }
        return mInstance;
    }

    SharedPreferences mDefaultSharedPreferences;

    public DownloadSharedPreferences(Context context) {
        mDefaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean needSelectFiles() {
        return mDefaultSharedPreferences.getBoolean(KEY_NEED_SELECT_FILES, false);
    }

    public void setNeedSelectFiles(boolean needSelectFiles) {
        // commit writes synchronously, so the value is stored by the time this returns.
        mDefaultSharedPreferences.edit().putBoolean(KEY_NEED_SELECT_FILES, needSelectFiles).commit();
    }

    public boolean isManager() {
        return mDefaultSharedPreferences.getBoolean(KEY_IS_MANAGER, false);
    }

    public void setIsManager(boolean isManager) {
        mDefaultSharedPreferences.edit().putBoolean(KEY_IS_MANAGER, isManager).commit();
    }

    public boolean isVerifyCertFingerprint() {
        // Defaults to true, so fingerprint checks stay on until they are turned off.
        return mDefaultSharedPreferences.getBoolean(KEY_VERIFY_CERT_FINGERPRINT, true);
    }

    public void setVerifyCertFingerprint(boolean verify) {
        // apply writes asynchronously; the HTTP client is updated directly, so the change takes
        // effect without reading the preference back.
        mDefaultSharedPreferences.edit().putBoolean(KEY_VERIFY_CERT_FINGERPRINT, verify).apply();
        WebAPI.getInstance().getHttpClient().setVerifyCertificateFingerprint(verify);
    }

    public void initPrefs() {
        this.setIsManager(false);
    }
}
