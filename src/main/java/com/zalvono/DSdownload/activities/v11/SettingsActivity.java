/*
 * Builds the settings screen of a download station client for Android 3.0 and later, using
 * preference headers chosen by a launch extra. The download-limit fragment loads the server's
 * transfer limits and schedule flags through network tasks each time it resumes, keeps them in
 * cache fields, and fills its preferences from that cache. On Back or Up, the activity asks that
 * fragment through a static reference whether anything differs from the cache. If something does,
 * it uploads the config first and the schedule second, and finishes once the last upload succeeds.
 * Server error codes and exceptions become an alert dialog, and some codes log the user out once
 * the user acknowledges them.
 */
package com.zalvono.DSdownload.activities.v11;

import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.ErrorMsg;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.activities.HelpAboutActivity;
import com.zalvono.DSdownload.net.DownloadStationInfo;
import com.zalvono.DSdownload.net.DownloadStationSchedule;
import com.zalvono.DSdownload.utils.NetworkTask;
import com.zalvono.DSdownload.vos.BasicVo;
import com.zalvono.DSdownload.vos.DLSInfoConfigVo;
import com.zalvono.DSdownload.vos.DLSSchedConfigVo;
import com.zalvono.DSdownload.vos.ErrorCodeVo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.holoeverywhere.app.ProgressDialog;

/**
 * Header-driven preference activity. The fragments it hosts are public static nested classes, so
 * the framework can create them by class name.
 */
@SuppressLint("NewApi")
public class SettingsActivity extends SherlockPreferenceActivity {
    /**
     * Also used by the nested fragments' log calls.
     */
    private static final String TAG = SettingsActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Headers with fragments need API 11. On older systems the activity logs an error and
        // calls finish().
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Log.e(TAG, "SDK_INT < HONEYCOMB!");
            finish();
        }

        // getSupportActionBar() comes from the ActionBarSherlock base class. Enabling home-as-up
        // makes the icon deliver android.R.id.home to onOptionsItemSelected, where it is handled
        // like Back.
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        super.onBuildHeaders(target);

        // A missing intent or a missing "from_login" extra both leave isFromLogin false, which
        // gives the ordinary settings headers and title.
        Intent intent = getIntent();
        boolean isFromLogin = false;
        if (intent != null) {
            isFromLogin = intent.getBooleanExtra("from_login", false);
        }

        // When opened from login, the screen shows the document header set under its own title
        // instead of the settings headers.
        if (isFromLogin) {
            setTitle(R.string.str_delated_documents);
            loadHeadersFromResource(R.xml.preference_doc_headers, target);
        } else {
            setTitle(R.string.str_tab_title_setting);
            loadHeadersFromResource(R.xml.preference_settings_headers, target);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // The result is true only when the home case starts a save. Every other path takes its
        // value from the superclass.
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up mirrors onBackPressed. If the download-limit fragment is attached and
            // handleBackPressed() started a save, the event is consumed and the screen stays open
            // until a save callback finishes it.
            if (SettingDLSFragment.instance != null && SettingDLSFragment.instance.isAdded()) {
                boolean isModified = SettingDLSFragment.handleBackPressed();
                if (isModified) {
                    handled = true;
                    break;
                }
            }

            // No save was started, so the activity closes. There is no break here, so control runs
            // on into default and the superclass supplies the returned value.
            finish();

        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Returning early keeps the screen up while the upload runs. The setConfig or setSchedule
        // completion listener then finishes the activity on success, or puts the cached values
        // back on failure.
        if (SettingDLSFragment.instance != null && SettingDLSFragment.instance.isAdded()) {
            boolean isModified = SettingDLSFragment.handleBackPressed();
            if (isModified) {
                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * Shows and edits server transfer limits and schedule flags. The cache fields hold the last
     * values read from the server and serve as the baseline: getModifiedConfig and
     * getModifiedSchedule compare the widgets against them, and restoreConfig and
     * restoreSchedConfig copy them back after an upload fails.
     */
    public static class SettingDLSFragment extends PreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Assigned only in onCreate, and the static methods and the activity reach the fragment
         * through it. Every use pairs the null check with isAdded(), so an instance that is no
         * longer attached is ignored.
         */
        private static SettingDLSFragment instance;

        // Cache
        private boolean mBTDownloadScheduleEnabled                  = false;
        /**
         * Limits are kept as strings because getModifiedConfig compares them as text with the
         * EditTextPreference values. These starting values fill the widgets until updateConfigView
         * or updateSchedConfigView replaces them.
         */
        private String mBTMaxDownload                               = "0";
        private String mBTMaxUpload                                 = "0";
        /**
         * Set from the server config, and decides only whether the eMule category is attached. It
         * is not compared when the upload parameters are built.
         */
        private boolean mEmuleEnabled                               = false;
        private boolean mEmuleDownloadScheduleEnabled               = false;
        private String mEmuleMaxDownload                            = "0";
        private String mEmuleMaxUpload                              = "0";
        private String mFtpHttpMaxDownload                          = "0";
        private String mNzbMaxDownload                              = "0";

        // Preferences
        private PreferenceScreen     mSettingsPref                  = null;
        /**
         * Found by key in onCreate from R.xml.preference_dls. Each key is cast straight to the
         * widget type it is used as, with no null check.
         */
        private EditTextPreference   mBTMaxUploadSpeedPref          = null;
        private EditTextPreference   mBTMaxDownloadSpeedPref        = null;
        private CheckBoxPreference   mBTDownloadSchedulePref        = null;
        private EditTextPreference   mFtpHttpMaxDownloadSpeedPref   = null;
        private EditTextPreference   mNzbMaxDownloadSpeedPref       = null;
        /**
         * Detached from the screen in onCreate and re-attached only when the server reports eMule
         * enabled. The field keeps the child preferences reachable while detached, so
         * getModifiedConfig still reads their text.
         */
        private PreferenceCategory   mEMulePref                     = null;
        private EditTextPreference   mEMuleMaxUploadSpeedPref       = null;
        private EditTextPreference   mEMuleMaxDownloadSpeedPref     = null;
        private CheckBoxPreference   mEMuleDownloadSchedulePref     = null;

        // Task
        private NetworkTask<Void, Void, DLSInfoConfigVo>    mFetchConfigTask;
        /**
         * One field per kind of request. Each starter method aborts an unfinished task of the same
         * kind before replacing it, so only the newest request of each kind reports back.
         */
        private NetworkTask<Void, Void, DLSSchedConfigVo>   mFetchScheduleTask;
        private NetworkTask<Void, Void, BasicVo>            mSetConfigTask;
        private NetworkTask<Void, Void, BasicVo>            mSetScheduleTask;

        // Dialog
        private ProgressDialog mProgressDialog;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Published first, so the activity's Back and Up handling can find this fragment as
            // soon as it exists.
            instance = this;

            addPreferencesFromResource(R.xml.preference_dls);

            // Get Pref. elements
            mSettingsPref               = (PreferenceScreen)    findPreference("settings");
            mBTMaxUploadSpeedPref       = (EditTextPreference)  findPreference("bt_max_upload_speed");
            mBTMaxDownloadSpeedPref     = (EditTextPreference)  findPreference("bt_max_download_speed");
            mBTDownloadSchedulePref     = (CheckBoxPreference)  findPreference("bt_download_schedule");
            mFtpHttpMaxDownloadSpeedPref= (EditTextPreference)  findPreference("ftp_http_max_download_speed");
            mNzbMaxDownloadSpeedPref    = (EditTextPreference)  findPreference("nzb_max_download_speed");
            mEMulePref                  = (PreferenceCategory)  findPreference("emule");
            mEMuleMaxUploadSpeedPref    = (EditTextPreference)  findPreference("emule_max_upload_speed");
            mEMuleMaxDownloadSpeedPref  = (EditTextPreference)  findPreference("emule_max_download_speed");
            mEMuleDownloadSchedulePref  = (CheckBoxPreference)  findPreference("emule_download_schedule");

            // Hidden until a fetched config says eMule is enabled. See updateConfigView.
            mSettingsPref.removePreference(mEMulePref);

            // Created once per fragment and reused with a loading or saving message. The callbacks
            // hide it and onDestroy dismisses it. It is cancelable, so the user can close it while
            // a request is still running.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setCancelable(true);
            mProgressDialog.setIndeterminate(true);

            // Set default value
            mBTMaxUploadSpeedPref.setSummary(mBTMaxUpload);
            // Summary and text are set together, because onSharedPreferenceChanged falls back to
            // the summary when new input does not parse. The summary must therefore hold the last
            // accepted value.
            mBTMaxUploadSpeedPref.setText(mBTMaxUpload);
            mBTMaxDownloadSpeedPref.setSummary(mBTMaxDownload);
            mBTMaxDownloadSpeedPref.setText(mBTMaxDownload);
            mFtpHttpMaxDownloadSpeedPref.setSummary(mFtpHttpMaxDownload);
            mFtpHttpMaxDownloadSpeedPref.setText(mFtpHttpMaxDownload);
            mNzbMaxDownloadSpeedPref.setSummary(mNzbMaxDownload);
            mNzbMaxDownloadSpeedPref.setText(mNzbMaxDownload);
            mEMuleMaxUploadSpeedPref.setSummary(mEmuleMaxUpload);
            mEMuleMaxUploadSpeedPref.setText(mEmuleMaxUpload);
            mEMuleMaxDownloadSpeedPref.setSummary(mEmuleMaxDownload);
            mEMuleMaxDownloadSpeedPref.setText(mEmuleMaxDownload);
            mBTDownloadSchedulePref.setChecked(mBTDownloadScheduleEnabled);
            mEMuleDownloadSchedulePref.setChecked(mEmuleDownloadScheduleEnabled);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is registered only while the fragment is resumed, matching the
            // unregister call in onPause.
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
            // Every resume reloads from the server, so values changed elsewhere are picked up. The
            // dialog stays up until the schedule fetch completes or an error path hides it.
            mProgressDialog.setMessage(getString(R.string.str_loading));
            mProgressDialog.show();

            // Fetch config
            fetchConfig();
        }

        @Override
        public void onPause() {
            // Unregistered before super.onPause(), so edits are not validated while the fragment
            // is not in the foreground.
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        /**
         * Returns true when a save was started and the caller must not leave yet. Config changes
         * come first: if both lists are non-empty, only setConfig runs here, and its success
         * listener recomputes and sends the schedule changes afterwards. For example, ticking only
         * the BT schedule checkbox gives an empty config list and one schedule pair, so
         * setSchedule is called directly.
         */
        public static boolean handleBackPressed() {
            boolean result = true;

            if (instance != null && instance.isAdded()) {
                List<NameValuePair> configParams = instance.getModifiedConfig();
                List<NameValuePair> schedParams = instance.getModifiedSchedule();

                if (configParams.size() > 0) {
                    instance.mProgressDialog.setMessage(instance.getString(R.string.str_saving));
                    instance.mProgressDialog.show();
                    instance.setConfig(configParams);
                } else if (schedParams.size() > 0) {
                    instance.mProgressDialog.setMessage(instance.getString(R.string.str_saving));
                    instance.mProgressDialog.show();
                    instance.setSchedule(schedParams);
                } else {
                    // Nothing differs from the cache, so the caller goes on with its normal Back
                    // or finish.
                    result = false;
                }
            } else {
                result = false;
            }

            return result;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // dismiss() releases the dialog's window, while the hide() calls in the callbacks only
            // make it invisible.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the six speed fields are checked here. Schedule checkbox changes pass through
            // with no action.
            if (key.equals("bt_max_upload_speed")
                    || key.equals("bt_max_download_speed")
                    || key.equals("ftp_http_max_download_speed")
                    || key.equals("nzb_max_download_speed")
                    || key.equals("emule_max_upload_speed")
                    || key.equals("emule_max_download_speed")) {

                Preference pref = findPreference(key);
                if (pref != null) {
                    int value;

                    try {
                        // Input that is not an integer, such as "abc" or an empty string, throws
                        // and is put back to the summary, which holds the last accepted value. A
                        // negative number such as "-5" is shown as 0 in the summary.
                        value = Integer.parseInt(sharedPreferences.getString(key, ""));
                        if (value < 0) value = 0;
                    } catch (NumberFormatException e) {
                        ((EditTextPreference) pref).setText(((EditTextPreference) pref).getSummary().toString());
                        return;
                    }

                    // The summary shows the parsed number, so "0050" appears as "50" while the
                    // text keeps what was typed. getModifiedConfig then compares "0050", not "50",
                    // with the cache.
                    pref.setSummary(Integer.toString(value));
                }
            }
        }

        /**
         * Reads the server configuration. On success it chains fetchSchedule, so both are loaded
         * one after the other under a single loading dialog.
         */
        private void fetchConfig() {
            // Abort if there is a previous unfinished task
            if (mFetchConfigTask != null && !mFetchConfigTask.isComplete()) {
                mFetchConfigTask.abort();
            }

            try {
                // Building the request can throw IOException. That is reported as a failed
                // connection, and no request is sent.
                mFetchConfigTask = new DownloadStationInfo<DLSInfoConfigVo>(DownloadStationInfo.Method.GET_CONFIG, DLSInfoConfigVo.class);
            } catch (IOException exception) {
                handleError(Common.ConnectionInfo.ERR_FAILED_CONNECTION);
                Log.e(TAG, exception.getClass().toString() + ": " + exception.getMessage());
                return;
            }

            mFetchConfigTask.setParam(new BasicNameValuePair("additional", "transfer,file"));
            mFetchConfigTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLSInfoConfigVo>() {
                @Override
                public void onComplete(DLSInfoConfigVo configVo) {
                    // A null result produces no error dialog and no view update; it only hides the
                    // progress dialog.
                    if (configVo != null) {
                        // A result carrying an error object means the server answered but refused.
                        // Its code is mapped to a ConnectionInfo for the alert.
                        ErrorCodeVo errorCodeVo = configVo.getError();
                        if (errorCodeVo != null) {
                            mProgressDialog.hide();
                            int errorCode = errorCodeVo.getCode();
                            Common.ConnectionInfo connInfo = Common.ConnectionInfo.fromId(errorCode);
                            handleError(connInfo);
                        } else {
                            // The schedule fetch starts before the view update, and its completion
                            // listener hides the progress dialog. That is why this path leaves the
                            // dialog shown.
                            fetchSchedule();
                            updateConfigView(configVo);
                        }
                    } else {
                        mProgressDialog.hide();
                    }
                }
            });
            // A network-unavailable error and any other exception are handled the same way: hide
            // the dialog, show the mapped error and log it. No cached value or widget changes.
            mFetchConfigTask.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
                @Override
                public void onNetworkException(NetworkErrorException exception) {
                    mProgressDialog.hide();
                    handleError(exception);
                    Log.e(TAG, exception.getClass().toString() + ": " + exception.getMessage());
                }
            });
            mFetchConfigTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
                @Override
                public void onException(Exception exception) {
                    mProgressDialog.hide();
                    handleError(exception);
                    Log.e(TAG, exception.getClass().toString() + ": " + exception.getMessage());
                }
            });
            mFetchConfigTask.execute();
        }

        /**
         * Second step of loading, started only from fetchConfig's success path, and it is
         * responsible for hiding the loading dialog. A null result hides the dialog and leaves the
         * checkboxes as they were.
         */
        private void fetchSchedule() {
            // Abort if there is a previous unfinished task
            if (mFetchScheduleTask != null && !mFetchScheduleTask.isComplete()) {
                mFetchScheduleTask.abort();
            }

            try {
                // Same construction failure handling as fetchConfig: a failed connection is
                // reported, and the dialog is hidden through handleError.
                mFetchScheduleTask = new DownloadStationSchedule<DLSSchedConfigVo>(DownloadStationSchedule.Method.GET_CONFIG, DLSSchedConfigVo.class);
            } catch (IOException exception) {
                handleError(Common.ConnectionInfo.ERR_FAILED_CONNECTION);
                Log.e(TAG, exception.getClass().toString() + ": " + exception.getMessage());
                return;
            }

            mFetchScheduleTask.setParam(new BasicNameValuePair("additional", "transfer,file"));
            mFetchScheduleTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLSSchedConfigVo>() {
                @Override
                public void onComplete(DLSSchedConfigVo shedConfigVo) {
                    // Hidden before the result is checked, so each completed response closes the
                    // loading dialog, whether or not it holds an error.
                    mProgressDialog.hide();

                    if (shedConfigVo != null) {
                        ErrorCodeVo errorCodeVo = shedConfigVo.getError();
                        if (errorCodeVo != null) {
                            int errorCode = errorCodeVo.getCode();
                            Common.ConnectionInfo connInfo = Common.ConnectionInfo.fromId(errorCode);
                            handleError(connInfo);
                        } else {
                            updateSchedConfigView(shedConfigVo);
                        }
                    }
                }
            });
            mFetchScheduleTask.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
                @Override
                public void onNetworkException(NetworkErrorException exception) {
                    mProgressDialog.hide();
                    handleError(exception);
                    Log.e(TAG, exception.getClass().toString() + ": " + exception.getMessage());
                }
            });
            mFetchScheduleTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
                @Override
                public void onException(Exception exception) {
                    mProgressDialog.hide();
                    handleError(exception);
                    Log.e(TAG, exception.getClass().toString() + ": " + exception.getMessage());
                }
            });
            mFetchScheduleTask.execute();
        }

        /**
         * Copies the server limits into the cache as decimal strings, toggles the eMule category,
         * then writes the cache into the widgets. A server value of 1024 becomes "1024" in the
         * cache, summary and text. Since cache and widgets now match, getModifiedConfig returns an
         * empty list until the user edits something.
         */
        private void updateConfigView(DLSInfoConfigVo dlsConfigVo) {
            if (dlsConfigVo != null) {
                DLSInfoConfigVo.ConfigVo configVo = dlsConfigVo.getData();
                if (configVo != null) {
                    mBTMaxUpload = Integer.toString(configVo.getBTMaxUpload());
                    mBTMaxDownload = Integer.toString(configVo.getBTMaxDownload());
                    mFtpHttpMaxDownload = Integer.toString(configVo.getHttpMaxDownload());
                    mNzbMaxDownload = Integer.toString(configVo.getNzbMaxDownload());
                    mEmuleEnabled = configVo.getEmuleEnabled();

                    // Checked again on every fetch, so the category follows the server setting
                    // after each resume.
                    if (mEmuleEnabled) {
                        mSettingsPref.addPreference(mEMulePref);
                    } else {
                        mSettingsPref.removePreference(mEMulePref);
                    }

                    mEmuleMaxUpload = Integer.toString(configVo.getEmuleMaxUpload());
                    mEmuleMaxDownload = Integer.toString(configVo.getEmuleMaxDownload());

                    mBTMaxUploadSpeedPref.setSummary(mBTMaxUpload);
                    mBTMaxUploadSpeedPref.setText(mBTMaxUpload);
                    mBTMaxDownloadSpeedPref.setSummary(mBTMaxDownload);
                    mBTMaxDownloadSpeedPref.setText(mBTMaxDownload);
                    mFtpHttpMaxDownloadSpeedPref.setSummary(mFtpHttpMaxDownload);
                    mFtpHttpMaxDownloadSpeedPref.setText(mFtpHttpMaxDownload);
                    mNzbMaxDownloadSpeedPref.setSummary(mNzbMaxDownload);
                    mNzbMaxDownloadSpeedPref.setText(mNzbMaxDownload);
                    mEMuleMaxUploadSpeedPref.setSummary(mEmuleMaxUpload);
                    mEMuleMaxUploadSpeedPref.setText(mEmuleMaxUpload);
                    mEMuleMaxDownloadSpeedPref.setSummary(mEmuleMaxDownload);
                    mEMuleMaxDownloadSpeedPref.setText(mEmuleMaxDownload);
                }
            }
        }

        /**
         * Same pattern for the two schedule flags. Its caller passes only non-null results that
         * have no error object.
         */
        private void updateSchedConfigView(DLSSchedConfigVo dlsSchedConfigVo) {
            DLSSchedConfigVo.ShedConfigVo shedConfigVo = dlsSchedConfigVo.getData();
            if (shedConfigVo != null) {
                mBTDownloadScheduleEnabled = shedConfigVo.getEnabled();
                mEmuleDownloadScheduleEnabled = shedConfigVo.getEmnuleEnabled();

                mBTDownloadSchedulePref.setChecked(mBTDownloadScheduleEnabled);
                mEMuleDownloadSchedulePref.setChecked(mEmuleDownloadScheduleEnabled);
            }
        }

        /**
         * Uploads the changed limits. On a server error or an exception, the widgets are reset
         * from the cache and the user's edits are dropped. On success, pending schedule changes
         * are checked next, so a save with both kinds of change runs config first and schedule
         * second.
         */
        private void setConfig(List<NameValuePair> params) {
            // Abort if there is a previous unfinished task
            if (mSetConfigTask != null && !mSetConfigTask.isComplete()) {
                mSetConfigTask.abort();
            }

            try {
                mSetConfigTask = new DownloadStationInfo<BasicVo>(DownloadStationInfo.Method.SET_SERVER_CONFIG, BasicVo.class);
            } catch (IOException exception) {
                handleError(Common.ConnectionInfo.ERR_FAILED_CONNECTION);
                Log.e(TAG, exception.getClass().toString() + ": " + exception.getMessage());
                return;
            }

            // setParams takes the whole list from getModifiedConfig, so only the fields that
            // differ are sent.
            mSetConfigTask.setParams(params);
            mSetConfigTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<BasicVo>() {
                @Override
                public void onComplete(BasicVo basicVo) {
                    // Hidden at once. The success path shows the dialog again if a schedule upload
                    // follows.
                    mProgressDialog.hide();

                    if (basicVo != null) {
                        ErrorCodeVo errorCodeVo = basicVo.getError();
                        if (errorCodeVo != null) {
                            int errorCode = errorCodeVo.getCode();
                            Common.ConnectionInfo connInfo = Common.ConnectionInfo.fromId(errorCode);
                            handleError(connInfo);
                            restoreConfig();
                        } else {
                            // Recomputed here instead of passed in, so it reflects the checkboxes
                            // as they are when the config save finishes.
                            List<NameValuePair> params = getModifiedSchedule();
                            if (params.size() > 0) {
                                mProgressDialog.setMessage(getString(R.string.str_saving));
                                mProgressDialog.show();
                                setSchedule(params);
                            } else {
                                // Nothing else is pending, so a successful save closes the
                                // settings screen, if it is still shown.
                                if (isAdded())
                                    getActivity().finish();
                            }
                        }
                    }
                }
            });
            mSetConfigTask.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
                @Override
                public void onNetworkException(NetworkErrorException exception) {
                    mProgressDialog.hide();
                    handleError(exception);
                    Log.e(TAG, exception.getClass().toString() + ": " + exception.getMessage());
                    restoreConfig();
                }
            });
            mSetConfigTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
                @Override
                public void onException(Exception exception) {
                    mProgressDialog.hide();
                    handleError(exception);
                    Log.e(TAG, exception.getClass().toString() + ": " + exception.getMessage());
                    restoreConfig();
                }
            });
            mSetConfigTask.execute();
        }

        /**
         * Uploads the schedule flags and is the last step of any save. Success finishes the
         * activity if the fragment is still attached, and failure resets the checkboxes from the
         * cache.
         */
        private void setSchedule(List<NameValuePair> params) {
            // Abort if there is a previous unfinished task
            if (mSetScheduleTask != null && !mSetScheduleTask.isComplete()) {
                mSetScheduleTask.abort();
            }

            try {
                mSetScheduleTask = new DownloadStationSchedule<BasicVo>(DownloadStationSchedule.Method.SET_CONFIG, BasicVo.class);
            } catch (IOException exception) {
                handleError(Common.ConnectionInfo.ERR_FAILED_CONNECTION);
                Log.e(TAG, exception.getClass().toString() + ": " + exception.getMessage());
                return;
            }

            mSetScheduleTask.setParams(params);
            mSetScheduleTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<BasicVo>() {
                @Override
                public void onComplete(BasicVo basicVo) {
                    mProgressDialog.hide();

                    if (basicVo != null) {
                        ErrorCodeVo errorCodeVo = basicVo.getError();
                        if (errorCodeVo != null) {
                            int errorCode = errorCodeVo.getCode();
                            Common.ConnectionInfo connInfo = Common.ConnectionInfo.fromId(errorCode);
                            handleError(connInfo);
                            restoreSchedConfig();
                        } else if (isAdded()) {
                            getActivity().finish();
                        }
                    }
                }
            });
            mSetScheduleTask.setOnNetworkUnavailableListener(new NetworkTask.OnNetworkUnavailableListener() {
                @Override
                public void onNetworkException(NetworkErrorException exception) {
                    mProgressDialog.hide();
                    handleError(exception);
                    Log.e(TAG, exception.getClass().toString() + ": " + exception.getMessage());
                    restoreSchedConfig();
                }
            });
            mSetScheduleTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
                @Override
                public void onException(Exception exception) {
                    mProgressDialog.hide();
                    handleError(exception);
                    Log.e(TAG, exception.getClass().toString() + ": " + exception.getMessage());
                    restoreSchedConfig();
                }
            });
            mSetScheduleTask.execute();
        }

        /**
         * Builds the parameters for changed limits by comparing each widget's text with the cached
         * server string. A changed FTP/HTTP field gives two pairs with the same value. Example:
         * with a cache of "0" and text "200" for BT upload and nothing else changed, the result is
         * [bt_max_upload=200]. Because the comparison is on text, "00" against "0" counts as a
         * change. An empty list means there is nothing to save.
         */
        private List<NameValuePair> getModifiedConfig() {
            String newBTMaxUpload                   = mBTMaxUploadSpeedPref.getText();
            String newBTMaxDownload                 = mBTMaxDownloadSpeedPref.getText();
            String newFtpHttpMaxDownload            = mFtpHttpMaxDownloadSpeedPref.getText();
            String newNzbMaxDownload                = mNzbMaxDownloadSpeedPref.getText();
            String newEmuleMaxDownload              = mEMuleMaxDownloadSpeedPref.getText();
            String newEmuleMaxUpload                = mEMuleMaxUploadSpeedPref.getText();

            List<NameValuePair> params = new ArrayList<NameValuePair>();

            if (!newBTMaxUpload.equalsIgnoreCase(mBTMaxUpload)) {
                params.add(new BasicNameValuePair("bt_max_upload", newBTMaxUpload));
            }

            if (!newBTMaxDownload.equalsIgnoreCase(mBTMaxDownload)) {
                params.add(new BasicNameValuePair("bt_max_download", newBTMaxDownload));
            }

            if (!newFtpHttpMaxDownload.equalsIgnoreCase(mFtpHttpMaxDownload)) {
                params.add(new BasicNameValuePair("http_max_download", newFtpHttpMaxDownload));
                params.add(new BasicNameValuePair("ftp_max_download", newFtpHttpMaxDownload));
            }

            if (!newNzbMaxDownload.equalsIgnoreCase(mNzbMaxDownload)) {
                params.add(new BasicNameValuePair("nzb_max_download", newNzbMaxDownload));
            }

            if (!newEmuleMaxDownload.equalsIgnoreCase(mEmuleMaxDownload)) {
                params.add(new BasicNameValuePair("emule_max_download", newEmuleMaxDownload));
            }

            if (!newEmuleMaxUpload.equalsIgnoreCase(mEmuleMaxUpload)) {
                params.add(new BasicNameValuePair("emule_max_upload", newEmuleMaxUpload));
            }

            return params;
        }

        /**
         * Adds only the flags that differ from the cache, encoded as "yes" or "no". For example,
         * turning on the BT checkbox from a cached false gives [enabled=yes].
         */
        private List<NameValuePair> getModifiedSchedule() {
            boolean newBTDownloadScheduleEnabled    = mBTDownloadSchedulePref.isChecked();
            boolean newEmuleDownloadScheduleEnabled = mEMuleDownloadSchedulePref.isChecked();
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            if (newBTDownloadScheduleEnabled != mBTDownloadScheduleEnabled) {
                params.add(new BasicNameValuePair("enabled", newBTDownloadScheduleEnabled ? "yes" : "no"));
            }

            if (newEmuleDownloadScheduleEnabled != mEmuleDownloadScheduleEnabled) {
                params.add(new BasicNameValuePair("emule_enabled", newEmuleDownloadScheduleEnabled ? "yes" : "no"));
            }

            return params;
        }

        /**
         * Writes the cached server values back into both summary and text, undoing the edits whose
         * upload failed, so that a later Back sees no difference.
         */
        private void restoreConfig() {
            mBTMaxUploadSpeedPref.setSummary(mBTMaxUpload);
            mBTMaxUploadSpeedPref.setText(mBTMaxUpload);
            mBTMaxDownloadSpeedPref.setSummary(mBTMaxDownload);
            mBTMaxDownloadSpeedPref.setText(mBTMaxDownload);
            mFtpHttpMaxDownloadSpeedPref.setSummary(mFtpHttpMaxDownload);
            mFtpHttpMaxDownloadSpeedPref.setText(mFtpHttpMaxDownload);
            mNzbMaxDownloadSpeedPref.setSummary(mNzbMaxDownload);
            mNzbMaxDownloadSpeedPref.setText(mNzbMaxDownload);
            mEMuleMaxUploadSpeedPref.setSummary(mEmuleMaxUpload);
            mEMuleMaxUploadSpeedPref.setText(mEmuleMaxUpload);
            mEMuleMaxDownloadSpeedPref.setSummary(mEmuleMaxDownload);
            mEMuleMaxDownloadSpeedPref.setText(mEmuleMaxDownload);
        }

        /**
         * Same for the two schedule checkboxes after a failed schedule upload.
         */
        private void restoreSchedConfig() {
            mBTDownloadSchedulePref.setChecked(mBTDownloadScheduleEnabled);
            mEMuleDownloadSchedulePref.setChecked(mEmuleDownloadScheduleEnabled);
        }

        /**
         * ErrorMsg turns the exception into a ConnectionInfo, which then takes the same alert path
         * as server error codes.
         */
        public void handleError(Exception e) {
            Common.ConnectionInfo connInfo = ErrorMsg.handleError(e);
            handleError(connInfo);
        }

        public void handleError(final Common.ConnectionInfo connInfo) {
            // The loading or saving dialog is hidden first, so the alert does not sit on top of a
            // spinner.
            mProgressDialog.hide();

            // No dialog is built once the fragment has left its activity or the activity is
            // finishing, since it would have no window to attach to.
            if (isAdded() && !getActivity().isFinishing()) {
                // The alert uses the settings tab title and the message resource carried by the
                // ConnectionInfo.
                String errTitle = getString(R.string.str_tab_title_setting);
                String errMsg = getString(connInfo.getStringResId());

                new AlertDialog.Builder(getActivity())
                        .setTitle(errTitle)
                        .setMessage(errMsg)
                        .setPositiveButton(getString(R.string.str_yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mProgressDialog.hide();
                                        // Pressing the button on one of these codes logs the user
                                        // out. Any other code only closes the alert and leaves the
                                        // screen and its values as they are.
                                        if (connInfo == Common.ConnectionInfo.ERR_UNKNOWN
                                                || connInfo == Common.ConnectionInfo.ERR_BAD_REQUEST
                                                || connInfo == Common.ConnectionInfo.ERR_NO_SUCH_API
                                                || connInfo == Common.ConnectionInfo.ERR_NO_SHCH_METHOD
                                                || connInfo == Common.ConnectionInfo.ERR_NOT_SUPPORT_VERSION
                                                || connInfo == Common.ConnectionInfo.ERR_NO_PERMISSION
                                                || connInfo == Common.ConnectionInfo.ERR_SESSION_TIMEOUT
                                                || connInfo == Common.ConnectionInfo.ERR_SESSION_INTERRUPT) {
                                            onLogout();
                                        }
                                    }
                                }).show();
            }
        }

        /**
         * Turns off the stay-logged-in flag, closes this activity, and starts the activity for the
         * given action with a "logout" extra. commit() writes to storage before it returns, ahead
         * of the new activity starting. CLEAR_TOP removes activities above an existing instance of
         * the target in the task.
         */
        public void onLogout() {
            Activity activity = getActivity();
            SharedPreferences settings = activity.getSharedPreferences("stayLoginSettings", Context.MODE_PRIVATE);
            settings.edit().putBoolean("stayLoginEnabled", false).commit();
            activity.finish();

            Intent intent = new Intent("com.zalvono.DSdownload.EMPTY");
            Bundle bundle = new Bundle();
            bundle.putString("logout","logout");
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * The view is built by HelpAboutActivity.getWebViewByType with type "About" and the saved
     * state.
     */
    public static class SettingAboutFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
            return HelpAboutActivity.getWebViewByType(getActivity(), "About", icicle);
        }
    }

    /**
     * Same as the About fragment, but with type "Help".
     */
    public static class SettingHelpFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
            return HelpAboutActivity.getWebViewByType(getActivity(), "Help", icicle);
        }
    }

    /**
     * Shows the app version, server address and account name from local data. Values are read in
     * onResume, not onCreate, so they follow the "settings" preferences each time the fragment
     * returns to the foreground.
     */
    public static class SettingLoginInfoFragment extends PreferenceFragment {

        private PreferenceScreen mVersionPref;
        private PreferenceScreen mDSAddressPref;
        private PreferenceScreen mAccountPref;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preference_login_info);
        }

        @Override
        public void onResume() {
            super.onResume();

            mVersionPref    = (PreferenceScreen)    findPreference("version");
            mDSAddressPref  = (PreferenceScreen)    findPreference("ds_address");
            mAccountPref    = (PreferenceScreen)    findPreference("account");

            // Missing keys give empty strings, so the matching summaries show blank.
            SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
            String address = settings.getString("address", "");
            String account = settings.getString("account", "");

            mDSAddressPref.setSummary(address);
            mAccountPref.setSummary(account);

            PackageInfo pInfo;
            try {
                pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                // Joins versionName and versionCode with a dash, padding the code to at least
                // three digits. For example, "1.4" and 12 give "1.4-012", and codes above 999
                // print in full.
                String version = String.format(Locale.getDefault(), "%s-%03d",
                                                                        pInfo.versionName,
                                                                        pInfo.versionCode);
                mVersionPref.setSummary(version);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Fetch Package information failed");
                mVersionPref.setSummary("");
            }
        }
    }
}
