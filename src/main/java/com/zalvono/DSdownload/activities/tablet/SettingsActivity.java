/*
 * Shows the tablet settings screen as a header-based PreferenceActivity with a toolbar added at
 * runtime, plus three preference fragments that the headers open. The launching intent's
 * "from_login" extra picks either the about headers or the settings headers. SettingDLSFragment
 * mirrors server-side speed limits, schedule switches and download destinations: onResume starts
 * fetch tasks that fill the mPrefs map, updateConfigView and updateSchedConfigView copy that map
 * into the widgets, and each edit starts a save task that writes the confirmed value back into
 * mPrefs. Each request kind is held in one task field, so a newer request of the same kind aborts
 * an unfinished older one, and onPause aborts all four.
 */
package com.zalvono.DSdownload.activities.tablet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.ErrorMsg;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.net.CoreFileList;
import com.zalvono.DSdownload.net.DownloadStationInfo;
import com.zalvono.DSdownload.net.DownloadStationSchedule;
import com.zalvono.DSdownload.utils.DownloadSharedPreferences;
import com.zalvono.DSdownload.utils.NetworkTask;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.vos.BasicVo;
import com.zalvono.DSdownload.vos.DLSInfoConfigVo;
import com.zalvono.DSdownload.vos.DLSSchedConfigVo;
import com.zalvono.DSdownload.vos.ErrorCodeVo;
import com.zalvono.DSdownload.widgets.CustomAlertDialog;
import com.zalvono.DSdownload.widgets.CustomEditTextPreference;
import com.zalvono.DSdownload.widgets.FolderBrowserDialogPreference;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;
import com.zalvono.sylib.ui3.help.HelpFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class SettingsActivity extends PreferenceActivity {
    private static final String TAG = SettingsActivity.class.getSimpleName();

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Climbs three parents up from the list and casts the result to LinearLayout; this depends
        // on the platform's PreferenceActivity view nesting, and any other ancestor type throws
        // ClassCastException here.
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        // Inflating with attachToRoot false gives the toolbar layout params from root without
        // adding it, so the addView below controls where it goes, at index 0 above the list.
        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
        root.addView(bar, 0); // insert at top
        // The navigation icon finishes the whole activity at once instead of stepping back through
        // any shown header fragment.
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        bar.setTitle(R.string.settings);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        super.onBuildHeaders(target);
        Intent intent = getIntent();
        // A missing intent or a missing extra both fall back to false, which selects the settings
        // header set below.
        boolean fromLogin = intent != null ? intent.getBooleanExtra("from_login", false)
                : false;

        if (fromLogin) {
            setTitle(R.string.str_about);
            loadHeadersFromResource(R.xml.preference_about_headers, target);
        } else {
            setTitle(R.string.str_tab_title_setting);
            loadHeadersFromResource(R.xml.preference_settings_headers, target);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The platform passes fragment class names from headers or intent extras through this check
     * before instantiating them; only these four fully qualified names pass, compared
     * case-insensitively, so any fragment added to the header XML must also be listed here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        if (SettingLoginInfoFragment.class.getName().equalsIgnoreCase(fragmentName)
                || SettingDLSFragment.class.getName().equalsIgnoreCase(fragmentName)
                || HelpFragment.class.getName().equalsIgnoreCase(fragmentName)
                || SettingAboutFragment.class.getName().equalsIgnoreCase(fragmentName)) {
            return true;
        }
        return false;
    }

    /**
     * Shows the stored server address and account as summaries and offers a logout entry that asks
     * for confirmation before logging out.
     */
    public static class SettingLoginInfoFragment extends PreferenceFragment {
        private PreferenceScreen mDSAddressPref;
        private PreferenceScreen mAccountPref;
        private Preference prefLogout;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.addPreferencesFromResource(R.xml.preference_login_info);
        }

        @Override
        public void onResume() {
            super.onResume();

            // These lookups and the summaries run in onResume, so the shown address and account
            // are reread from shared preferences every time the fragment comes back to the front.
            mDSAddressPref = (PreferenceScreen) findPreference("ds_address");
            mAccountPref = (PreferenceScreen) findPreference("account");
            prefLogout = findPreference("login_info_logout");

            prefLogout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Utils.showLogoutConfirm(getActivity());
                    // Returning true marks the click as handled, so no further default click
                    // handling runs for this entry.
                    return true;
                }
            });

            // If an address or account was never stored, its summary shows as empty.
            SharedPreferences sharedPref = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
            String displayAddress = sharedPref.getString("address", "");
            String displayAccount = sharedPref.getString("account", "");

            mDSAddressPref.setSummary(displayAddress);
            mAccountPref.setSummary(displayAccount);
        }
    }

    /**
     * Shows the installed app version as the summary of the "version" preference, rebuilt on each
     * resume.
     */
    public static class SettingAboutFragment extends PreferenceFragment {
        private PreferenceScreen mVersionPref;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.addPreferencesFromResource(R.xml.preference_about);
        }

        @Override
        public void onResume() {
            super.onResume();

            mVersionPref = (PreferenceScreen) findPreference("version");

            try {
                PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(
                        getActivity().getPackageName(), 0);
                String versionName = packageInfo.versionName;
                // Joins the version name and the version code padded to three digits, for example
                // versionName "1.2.3" and versionCode 45 give "1.2.3-045"; a code of 1000 or more
                // prints all its digits.
                String formatVersion = String.format(Locale.getDefault(), "%s-%03d", versionName,
                        packageInfo.versionCode);
                mVersionPref.setSummary(formatVersion);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Fetch Package information failed");
                mVersionPref.setSummary("");
                return;
            }
        }
    }

    /**
     * Edits the server's speed limits, schedule switches and default download folders; the widgets
     * start disabled with a loading summary, are filled from mPrefs after fetches, and each change
     * is sent as a single key/value save request.
     */
    public static class SettingDLSFragment extends PreferenceFragment {
        private PreferenceScreen mSettingsPref;

        // BT setting
        private PreferenceCategory mBTCatgoryPref;
        private CustomEditTextPreference mBTMaxUploadSpeedPref;
        private CustomEditTextPreference mBTMaxDownloadSpeedPref;
        private CheckBoxPreference mBTDownloadSchedulePref;

        // FTP/HTTP setting
        private PreferenceCategory mFtpHttpCatgoryPref;
        private CustomEditTextPreference mFtpHttpMaxDownloadSpeedPref;

        // NZB
        private PreferenceCategory mNzbCatgoryPref;
        private CustomEditTextPreference mNzbMaxDownloadSpeedPref;

        // eMule
        private PreferenceCategory mEmulePref;
        private CustomEditTextPreference mEmuleMaxUploadSpeedPref;
        private CustomEditTextPreference mEmuleMaxDownloadSpeedPref;
        private CheckBoxPreference mEmuleDownloadSchedulePref;

        // Download Location
        private PreferenceCategory mDownloadPref;
        private FolderBrowserDialogPreference mDownloadDestPref;
        private FolderBrowserDialogPreference mEmuleDownloadDestPref;

        /**
         * Cache of the last values confirmed by the server, keyed by preference key; speed and
         * destination entries hold Strings and the two schedule entries hold Booleans, and the
         * update methods cast by those types, so a value of another type breaks them.
         */
        private HashMap<String, Object> mPrefs;

        /**
         * One field per request kind; starting a new request of a kind first aborts the unfinished
         * task held here, and onPause aborts whichever are still running.
         */
        private NetworkTask<Void, Void, DLSInfoConfigVo> mFetchConfigTask;
        private NetworkTask<Void, Void, DLSSchedConfigVo> mFetchScheduleTask;
        private NetworkTask<Void, Void, BasicVo> mSetConfigTask;
        private NetworkTask<Void, Void, BasicVo> mSetScheduleTask;

        /**
         * mEmuleEnabled comes from the fetched config; mSupportDownloadDest picks the info API
         * version for fetch and save and decides whether the download location category stays on
         * screen.
         */
        private boolean mEmuleEnabled = false;
        private boolean mSupportDownloadDest = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_dls);

            mSettingsPref = (PreferenceScreen) findPreference("settings");

            // BT setting
            mBTCatgoryPref = (PreferenceCategory) findPreference("bt");
            mBTMaxUploadSpeedPref = (CustomEditTextPreference) findPreference("bt_max_upload");
            mBTMaxDownloadSpeedPref = (CustomEditTextPreference) findPreference("bt_max_download");
            mBTDownloadSchedulePref = (CheckBoxPreference) findPreference("enabled");

            // FTP/HTTP setting
            mFtpHttpCatgoryPref = (PreferenceCategory) findPreference("ftp_http");
            mFtpHttpMaxDownloadSpeedPref = (CustomEditTextPreference) findPreference("ftp_http_max_download");

            // NZB
            mNzbCatgoryPref = (PreferenceCategory) findPreference("nzb");
            mNzbMaxDownloadSpeedPref = (CustomEditTextPreference) findPreference("nzb_max_download");

            // eMule
            mEmulePref = (PreferenceCategory) findPreference("emule");
            mEmuleMaxUploadSpeedPref = (CustomEditTextPreference) findPreference("emule_max_upload");
            mEmuleMaxDownloadSpeedPref = (CustomEditTextPreference) findPreference("emule_max_download");
            mEmuleDownloadSchedulePref = (CheckBoxPreference) findPreference("emule_enabled");

            // Download Location
            mDownloadPref = (PreferenceCategory) findPreference("download");
            mDownloadDestPref = (FolderBrowserDialogPreference) findPreference("default_destination");
            mEmuleDownloadDestPref = (FolderBrowserDialogPreference) findPreference("emule_default_destination");

            // The mEmulePref category starts hidden and only parseConfig adds it back when the
            // server reports it enabled, so it stays hidden while loading or after a failed fetch.
            mSettingsPref.removePreference(mEmulePref);

            // Download destinations need both web APIs at the given versions; otherwise the whole
            // download category is removed and fetchConfig and setConfig fall back to
            // DownloadStationInfo.API_VERSION.
            if (Utils.isSupportedWebAPI("SYNO.DownloadStation.Info", DownloadStationInfo.API_VERSION_DOWNLOAD_DEST)
                    && Utils.isSupportedWebAPI("SYNO.Core.File", CoreFileList.API_VERSION)) {
                mSupportDownloadDest = true;
            } else {
                mSettingsPref.removePreference(mDownloadPref);
                mSupportDownloadDest = false;
            }

            // Seeds every key before any fetch so that the Boolean unboxing in
            // updateSchedConfigView never meets a missing entry, even if the schedule fetch fails.
            mPrefs = new HashMap<String, Object>();
            mPrefs.put("bt_max_upload", "");
            mPrefs.put("bt_max_download", "");
            mPrefs.put("enabled", false);

            mPrefs.put("ftp_http_max_download", "");

            mPrefs.put("nzb_max_download", "");

            mPrefs.put("emule_max_upload", "");
            mPrefs.put("emule_max_download", "");
            mPrefs.put("emule_enabled", false);

            mPrefs.put("default_destination", "");
            mPrefs.put("emule_default_destination", "");

            // Each listener returns true so the editor accepts the new text at once; when the save
            // finishes, updateConfigView rewrites summary and text from mPrefs, so a failed save
            // shows the last confirmed server value again.
            mBTMaxUploadSpeedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String value = (String) newValue;
                    setConfig(preference, "bt_max_upload", value);
                    return true;
                }
            });
            mBTMaxDownloadSpeedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String value = (String) newValue;
                    setConfig(preference, "bt_max_download", value);
                    return true;
                }
            });
            // The checkbox state is saved through setSchedule, which sends it as "yes" or "no".
            mBTDownloadSchedulePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean value = (Boolean) newValue;
                    setSchedule(preference, "enabled", value);
                    return true;
                }
            });
            // One preference drives two server keys, so two save requests are sent with the same
            // value; on success both store it under the combined "ftp_http_max_download" entry in
            // setConfig.
            mFtpHttpMaxDownloadSpeedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String value = (String) newValue;
                    setConfig(preference, "ftp_max_download", value);
                    mSetConfigTask = null; // the FTP save runs on; the HTTP one must not abort it
                    setConfig(preference, "http_max_download", value);
                    return true;
                }
            });
            mNzbMaxDownloadSpeedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String value = (String) newValue;
                    setConfig(preference, "nzb_max_download", value);
                    return true;
                }
            });
            mEmuleMaxUploadSpeedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String value = (String) newValue;
                    setConfig(preference, "emule_max_upload", value);
                    return true;
                }
            });
            mEmuleMaxDownloadSpeedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String value = (String) newValue;
                    setConfig(preference, "emule_max_download", value);
                    return true;
                }
            });
            mEmuleDownloadSchedulePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean value = (Boolean) newValue;
                    setSchedule(preference, "emule_enabled", value);
                    return true;
                }
            });
            // The folder browser reports paths with a leading slash, which is stripped before
            // sending, for example "/video/dl" is sent as "video/dl"; setConfig puts the slash
            // back in mPrefs on success so the summary matches the fetched format.
            mDownloadDestPref.setOnChosenFolderChangeListener(new FolderBrowserDialogPreference.OnChosenFolderChangeListener() {
                @Override
                public void onFolderChosen(String value) {
                    if (value.startsWith("/")) {
                        value = value.substring(1);
                    }
                    setConfig(mDownloadDestPref, "default_destination", value);
                }
            });
            mEmuleDownloadDestPref.setOnChosenFolderChangeListener(new FolderBrowserDialogPreference.OnChosenFolderChangeListener() {
                @Override
                public void onFolderChosen(String value) {
                    if (value.startsWith("/")) {
                        value = value.substring(1);
                    }
                    setConfig(mEmuleDownloadDestPref, "emule_default_destination", value);
                }
            });

            // Also run again at the end of parseConfig, since that method can re-add the
            // mEmulePref category.
            removeNonManagerSetting();
        }

        /**
         * Non-managers lose the four speed and schedule categories; removing a category that is
         * already gone just returns false, so repeated calls are harmless.
         */
        private void removeNonManagerSetting() {
            if (!DownloadSharedPreferences.getInstance(getActivity()).isManager()) {
                mSettingsPref.removePreference(mBTCatgoryPref);
                mSettingsPref.removePreference(mFtpHttpCatgoryPref);
                mSettingsPref.removePreference(mNzbCatgoryPref);
                mSettingsPref.removePreference(mEmulePref);
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            // Both requests are sent on every resume, so values changed elsewhere show up when the
            // user returns.
            fetchConfig();
            fetchSchedule();
        }

        /**
         * Aborts every unfinished request before the fragment leaves the front, so no callback
         * starts from a fetch or save begun while it was visible.
         */
        @Override
        public void onPause() {
            // Cancel network tasks
            if (mFetchConfigTask != null && !mFetchConfigTask.isComplete()) {
                mFetchConfigTask.abort();
            }
            if (mFetchScheduleTask != null && !mFetchScheduleTask.isComplete()) {
                mFetchScheduleTask.abort();
            }
            if (mSetConfigTask != null && !mSetConfigTask.isComplete()) {
                mSetConfigTask.abort();
            }
            if (mSetScheduleTask != null && !mSetScheduleTask.isComplete()) {
                mSetScheduleTask.abort();
            }

            super.onPause();
        }

        /**
         * Replaces any running config fetch, shows a loading summary on all config widgets and
         * disables them until the task's finish listener enables them again.
         */
        private void fetchConfig() {
            if (mFetchConfigTask != null && !mFetchConfigTask.isComplete()) {
                mFetchConfigTask.abort();
            }

            // The newer API version is used only when download destinations are supported,
            // matching the check made in onCreate.
            int version = mSupportDownloadDest ? DownloadStationInfo.API_VERSION_DOWNLOAD_DEST
                    : DownloadStationInfo.API_VERSION;
            mFetchConfigTask = new DownloadStationInfo<DLSInfoConfigVo>(DownloadStationInfo.Method.GET_CONFIG,
                    version, DLSInfoConfigVo.class);
            mFetchConfigTask.setParam(new BasicKeyValuePair("additional", "transfer,file"));
            mFetchConfigTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLSInfoConfigVo>() {
                @Override
                public void onComplete(DLSInfoConfigVo vo) {
                    // Results can arrive after the fragment is detached; getString and the dialogs
                    // in handleError need an attached fragment, so such results are dropped.
                    if (!isAdded())
                        return;

                    // A null result changes nothing here, so the summaries keep the loading text
                    // while the finish listener still enables the widgets.
                    if (vo != null) {
                        ErrorCodeVo error = vo.getError();
                        if (error != null) {
                            // A server error code is mapped to a ConnectionInfo whose message
                            // handleError shows, and may lead to logout.
                            Common.ConnectionInfo connInfo = Common.ConnectionInfo.fromId(error.getCode());
                            handleError(connInfo);
                        } else {
                            parseConfig(vo);
                        }
                    }
                }

            });
            // On a network exception the error is shown and every config summary is cleared, so no
            // widget keeps the loading text.
            mFetchConfigTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {

                @Override
                public void onException(Exception e) {
                    handleError(e);
                    Log.e(TAG, "fetchConfig: ", e);

                    mBTMaxUploadSpeedPref.setSummary(null);
                    mBTMaxDownloadSpeedPref.setSummary(null);

                    mFtpHttpMaxDownloadSpeedPref.setSummary(null);

                    mNzbMaxDownloadSpeedPref.setSummary(null);

                    mEmuleMaxUploadSpeedPref.setSummary(null);
                    mEmuleMaxDownloadSpeedPref.setSummary(null);

                    mDownloadDestPref.setSummary(null);
                    mEmuleDownloadDestPref.setSummary(null);
                }
            });
            // Enables every widget that was disabled below before execute, whatever the outcome of
            // the request.
            mFetchConfigTask.setOnFinishListener(new NetworkTask.OnFinishListener() {
                @Override
                public void onFinish() {
                    mBTMaxUploadSpeedPref.setEnabled(true);
                    mBTMaxDownloadSpeedPref.setEnabled(true);

                    mFtpHttpMaxDownloadSpeedPref.setEnabled(true);

                    mNzbMaxDownloadSpeedPref.setEnabled(true);

                    mEmuleMaxUploadSpeedPref.setEnabled(true);
                    mEmuleMaxDownloadSpeedPref.setEnabled(true);

                    mDownloadDestPref.setEnabled(true);
                    mEmuleDownloadDestPref.setEnabled(true);
                }
            });

            // All widgets show loading and refuse input until the fetch finishes, which keeps
            // edits from racing the incoming values.
            mBTMaxUploadSpeedPref.setSummary(R.string.str_loading);
            mBTMaxUploadSpeedPref.setEnabled(false);
            mBTMaxDownloadSpeedPref.setSummary(R.string.str_loading);
            mBTMaxDownloadSpeedPref.setEnabled(false);

            mFtpHttpMaxDownloadSpeedPref.setSummary(R.string.str_loading);
            mFtpHttpMaxDownloadSpeedPref.setEnabled(false);

            mNzbMaxDownloadSpeedPref.setSummary(R.string.str_loading);
            mNzbMaxDownloadSpeedPref.setEnabled(false);

            mEmuleMaxUploadSpeedPref.setSummary(R.string.str_loading);
            mEmuleMaxUploadSpeedPref.setEnabled(false);
            mEmuleMaxDownloadSpeedPref.setSummary(R.string.str_loading);
            mEmuleMaxDownloadSpeedPref.setEnabled(false);

            mDownloadDestPref.setSummary(R.string.str_loading);
            mDownloadDestPref.setEnabled(false);
            mEmuleDownloadDestPref.setSummary(R.string.str_loading);
            mEmuleDownloadDestPref.setEnabled(false);

            mFetchConfigTask.execute();
        }

        /**
         * Same pattern as fetchConfig for the two schedule checkboxes: any running fetch is
         * aborted, both switches show loading and are disabled, and the finish listener clears the
         * summary and enables them.
         */
        private void fetchSchedule() {
            if (mFetchScheduleTask != null && !mFetchScheduleTask.isComplete()) {
                mFetchScheduleTask.abort();
            }

            mFetchScheduleTask = new DownloadStationSchedule<DLSSchedConfigVo>(
                    DownloadStationSchedule.Method.GET_CONFIG, DLSSchedConfigVo.class);
            mFetchScheduleTask.setParam(new BasicKeyValuePair("additional", "transfer,file"));
            mFetchScheduleTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLSSchedConfigVo>() {
                @Override
                public void onComplete(DLSSchedConfigVo vo) {
                    if (!isAdded())
                        return;

                    if (vo != null) {
                        ErrorCodeVo error = vo.getError();
                        if (error != null) {
                            Common.ConnectionInfo connInfo = Common.ConnectionInfo.fromId(error.getCode());
                            handleError(connInfo);
                        } else {
                            parseSchedConfig(vo);
                        }
                    }
                }
            });
            mFetchScheduleTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
                @Override
                public void onException(Exception e) {
                    handleError(e);
                    Log.e(TAG, "fetchSchedule: ", e);
                }
            });
            mFetchScheduleTask.setOnFinishListener(new NetworkTask.OnFinishListener() {
                @Override
                public void onFinish() {
                    // The summary is cleared rather than filled because the checked state itself
                    // shows the value, set by parseSchedConfig.
                    mBTDownloadSchedulePref.setSummary(null);
                    mBTDownloadSchedulePref.setEnabled(true);
                    mEmuleDownloadSchedulePref.setSummary(null);
                    mEmuleDownloadSchedulePref.setEnabled(true);
                }
            });

            mBTDownloadSchedulePref.setSummary(R.string.str_loading);
            mBTDownloadSchedulePref.setEnabled(false);
            mEmuleDownloadSchedulePref.setSummary(R.string.str_loading);
            mEmuleDownloadSchedulePref.setEnabled(false);

            mFetchScheduleTask.execute();
        }

        /**
         * Converts the fetched numbers to Strings in mPrefs, normalises the two destination paths,
         * shows or hides the mEmulePref category, then refreshes the widgets.
         */
        private void parseConfig(DLSInfoConfigVo vo) {
            if (vo == null) {
                return;
            }

            DLSInfoConfigVo.ConfigVo data = vo.getData();
            if (data == null) {
                return;
            }

            // BT
            mPrefs.put("bt_max_upload", Integer.toString(data.getBTMaxUpload()));
            mPrefs.put("bt_max_download", Integer.toString(data.getBTMaxDownload()));

            // FTP/HTTP
            mPrefs.put("ftp_http_max_download", Integer.toString(data.getHttpMaxDownload()));

            // NZB
            mPrefs.put("nzb_max_download", Integer.toString(data.getNzbMaxDownload()));

            // Download Location
            String downloadLocation = data.getDefaultDestination();
            // An empty value or the literal "/null" shows a prompt to select a share; otherwise a
            // leading slash is added, so "video/dl" becomes "/video/dl" and "/video/dl" stays
            // unchanged.
            if (TextUtils.isEmpty(downloadLocation) || downloadLocation.equalsIgnoreCase("/null")) {
                downloadLocation = getString(R.string.str_download_warning_select_share);
            } else if (!downloadLocation.startsWith("/")) {
                downloadLocation = "/" + downloadLocation;
            }
            mPrefs.put("default_destination", downloadLocation);

            // eMule
            mEmuleEnabled = data.getEmuleEnabled();
            // When disabled, the mEmulePref category is hidden and the mEmuleDownloadDestPref
            // entry is taken out of the download category; nothing in this class adds that entry
            // back.
            if (mEmuleEnabled) {
                mSettingsPref.addPreference(mEmulePref);
            } else {
                mSettingsPref.removePreference(mEmulePref);
                mDownloadPref.removePreference(mEmuleDownloadDestPref);
            }
            mPrefs.put("emule_max_upload", Integer.toString(data.getEmuleMaxUpload()));
            mPrefs.put("emule_max_download", Integer.toString(data.getEmuleMaxDownload()));

            String emuleLocation = data.getEmuleDestination();
            if (TextUtils.isEmpty(emuleLocation) || emuleLocation.equalsIgnoreCase("/null")) {
                emuleLocation = getString(R.string.str_download_warning_select_share);
            } else if (!emuleLocation.startsWith("/")) {
                emuleLocation = "/" + emuleLocation;
            }
            mPrefs.put("emule_default_destination", emuleLocation);

            // Enables the widgets right away on success, before the task's finish listener does
            // the same.
            mBTMaxUploadSpeedPref.setEnabled(true);
            mBTMaxDownloadSpeedPref.setEnabled(true);
            mFtpHttpMaxDownloadSpeedPref.setEnabled(true);
            mNzbMaxDownloadSpeedPref.setEnabled(true);
            mEmuleMaxUploadSpeedPref.setEnabled(true);
            mEmuleMaxDownloadSpeedPref.setEnabled(true);
            mDownloadDestPref.setEnabled(true);
            mEmuleDownloadDestPref.setEnabled(true);

            updateConfigView();
            // Run again because the addPreference above can show mEmulePref to a user who is not a
            // manager.
            removeNonManagerSetting();
        }

        /**
         * Stores the two schedule flags as Booleans in mPrefs and sets the checkboxes from them.
         */
        private void parseSchedConfig(DLSSchedConfigVo vo) {
            if (vo == null) {
                return;
            }

            DLSSchedConfigVo.ShedConfigVo data = vo.getData();
            if (data == null) {
                return;
            }

            // BT/ Emule
            mPrefs.put("enabled", data.getEnabled());
            mPrefs.put("emule_enabled", data.getEmnuleEnabled());

            updateSchedConfigView();
        }

        /**
         * Sends one key/value pair to the server; while it runs the preference shows a saving
         * summary and is disabled, on success mPrefs takes the new value, and the finish listener
         * re-enables the preference and refreshes every config widget from mPrefs.
         */
        private void setConfig(final Preference preference, final String key, final String value) {
            if (mSetConfigTask != null && !mSetConfigTask.isComplete()) {
                mSetConfigTask.abort();
            }

            int version = mSupportDownloadDest ? DownloadStationInfo.API_VERSION_DOWNLOAD_DEST
                    : DownloadStationInfo.API_VERSION;
            mSetConfigTask = new DownloadStationInfo<BasicVo>(DownloadStationInfo.Method.SET_SERVER_CONFIG, version,
                    BasicVo.class);
            mSetConfigTask.setParam(new BasicKeyValuePair(key, value));
            mSetConfigTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<BasicVo>() {
                @Override
                public void onComplete(BasicVo vo) {
                    // A null result leaves mPrefs unchanged; the finish listener then shows the
                    // previous value again.
                    if (vo == null) {
                        return;
                    }

                    if (!isAdded())
                        return;

                    ErrorCodeVo error = vo.getError();
                    if (error != null) {
                        Common.ConnectionInfo connInfo = Common.ConnectionInfo.fromId(error.getCode());
                        handleError(connInfo);
                    } else {
                        // The FTP and HTTP keys both update the single combined entry that the
                        // FTP/HTTP preference reads.
                        if (key == "ftp_max_download" || key == "http_max_download") {
                            mPrefs.put("ftp_http_max_download", value);
                        } else if (key == "default_destination" || key == "emule_default_destination") {
                            // Adds the leading slash removed before sending, for example
                            // "video/dl" is stored as "/video/dl" and an empty value is stored as
                            // "/".
                            String path = (TextUtils.isEmpty(value) || !value.startsWith("/")) ? ("/" + value) : value;
                            mPrefs.put(key, path);
                        } else {
                            mPrefs.put(key, value);
                        }
                    }
                }
            });
            mSetConfigTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
                @Override
                public void onException(Exception e) {
                    handleError(e);
                    Log.e(TAG, "setConfig: ", e);
                }
            });
            mSetConfigTask.setOnFinishListener(new NetworkTask.OnFinishListener() {
                @Override
                public void onFinish() {
                    preference.setEnabled(true);
                    updateConfigView();
                }
            });

            preference.setSummary(R.string.str_saving);
            preference.setEnabled(false);

            mSetConfigTask.execute();
        }

        /**
         * Same flow as setConfig for the schedule checkboxes, with the boolean sent as "yes" or
         * "no" and mPrefs updated only on success.
         */
        private void setSchedule(final Preference preference, final String key, final boolean value) {
            if (mSetScheduleTask != null && !mSetScheduleTask.isComplete()) {
                mSetScheduleTask.abort();
            }

            mSetScheduleTask = new DownloadStationSchedule<BasicVo>(DownloadStationSchedule.Method.SET_CONFIG,
                    BasicVo.class);
            mSetScheduleTask.setParam(new BasicKeyValuePair(key, value ? "yes" : "no"));
            mSetScheduleTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<BasicVo>() {
                @Override
                public void onComplete(BasicVo vo) {
                    if (vo == null) {
                        return;
                    }

                    if (!isAdded())
                        return;

                    ErrorCodeVo error = vo.getError();
                    if (error != null) {
                        Common.ConnectionInfo connInfo = Common.ConnectionInfo.fromId(error.getCode());
                        handleError(connInfo);
                    } else {
                        // Stored as a Boolean, which is the type updateSchedConfigView casts to.
                        mPrefs.put(key, value);
                    }
                }
            });
            mSetScheduleTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
                @Override
                public void onException(Exception e) {
                    handleError(e);
                    Log.e(TAG, "setSchedule: ", e);
                }
            });
            mSetScheduleTask.setOnFinishListener(new NetworkTask.OnFinishListener() {
                @Override
                public void onFinish() {
                    // Clears the saving text and sets the checkbox from mPrefs, so a failed save
                    // shows the previous state again.
                    preference.setSummary(null);
                    preference.setEnabled(true);
                    updateSchedConfigView();
                }
            });

            preference.setSummary(R.string.str_saving);
            preference.setEnabled(false);

            mSetScheduleTask.execute();
        }

        /**
         * Writes each cached value into both the summary and the editor text, so an editor opens
         * with the last confirmed value; the destination entries only get summaries.
         */
        private void updateConfigView() {
            // BT setting
            mBTMaxUploadSpeedPref.setSummary((String) mPrefs.get("bt_max_upload"));
            mBTMaxUploadSpeedPref.setText((String) mPrefs.get("bt_max_upload"));
            mBTMaxDownloadSpeedPref.setSummary((String) mPrefs.get("bt_max_download"));
            mBTMaxDownloadSpeedPref.setText((String) mPrefs.get("bt_max_download"));

            // FTP/HTTP
            mFtpHttpMaxDownloadSpeedPref.setSummary((String) mPrefs.get("ftp_http_max_download"));
            mFtpHttpMaxDownloadSpeedPref.setText((String) mPrefs.get("ftp_http_max_download"));

            // NZB
            mNzbMaxDownloadSpeedPref.setSummary((String) mPrefs.get("nzb_max_download"));
            mNzbMaxDownloadSpeedPref.setText((String) mPrefs.get("nzb_max_download"));

            // eMule
            mEmuleMaxUploadSpeedPref.setSummary((String) mPrefs.get("emule_max_upload"));
            mEmuleMaxUploadSpeedPref.setText((String) mPrefs.get("emule_max_upload"));
            mEmuleMaxDownloadSpeedPref.setSummary((String) mPrefs.get("emule_max_download"));
            mEmuleMaxDownloadSpeedPref.setText((String) mPrefs.get("emule_max_download"));

            mDownloadDestPref.setSummary((String) mPrefs.get("default_destination"));
            mEmuleDownloadDestPref.setSummary((String) mPrefs.get("emule_default_destination"));
        }

        /**
         * Unboxes the cached flags; the entries seeded in onCreate keep this from meeting a null
         * before schedule data arrives.
         */
        private void updateSchedConfigView() {
            mBTDownloadSchedulePref.setChecked((Boolean) mPrefs.get("enabled"));
            mEmuleDownloadSchedulePref.setChecked((Boolean) mPrefs.get("emule_enabled"));
        }

        /**
         * ErrorMsg.handleError turns the exception into a ConnectionInfo, so network failures and
         * server error codes share one dialog path.
         */
        public void handleError(Exception e) {
            handleError(ErrorMsg.handleError(e));
        }

        /**
         * Shows the message for connInfo in a dialog; pressing yes logs out only when
         * Utils.shouldLogout accepts this connInfo, and nothing is shown while the activity is
         * finishing.
         */
        public void handleError(final Common.ConnectionInfo connInfo) {
            if (getActivity().isFinishing())
                return;

            String title = getString(R.string.str_tab_title_setting);
            String message = getString(connInfo.getStringResId());

            new CustomAlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
                    .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (Utils.shouldLogout(connInfo)) {
                                onLogout();
                            }
                        }
                    }).show();
        }

        /**
         * Hands logout to Utils.logout with the hosting activity.
         */
        public void onLogout() {
            Utils.logout(getActivity());
        }
    }
}
