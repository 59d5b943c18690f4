/*
 * Shows a server settings screen for a Download Station account: BT, FTP/HTTP, NZB and eMule speed
 * limits, the BT and eMule download-schedule switches, and the default download folders. Each time
 * the screen resumes, two network tasks read the server config and the schedule config. Their
 * values go into the shared mPrefs map, and the update*View methods copy that map onto the
 * preferences. A user edit goes through setConfig or setSchedule, which send a single key to the
 * server and write it into mPrefs only after a reply with no error. At most one task per kind runs
 * at once, since starting a new one aborts any unfinished task of the same kind, and onPause
 * aborts all four.
 */
package com.zalvono.DSdownload.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;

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

import java.util.HashMap;

public class SettingsServerFragment extends PreferenceFragment {

	private static final String TAG = SettingsServerFragment.class.getSimpleName();

	private PreferenceScreen mSettingsPref;

	private PreferenceCategory mBTCatgoryPref;
	private CustomEditTextPreference mBTMaxUploadSpeedPref;
	private CustomEditTextPreference mBTMaxDownloadSpeedPref;
	private CheckBoxPreference mBTDownloadSchedulePref;

	private PreferenceCategory mFtpHttpCatgoryPref;
	private CustomEditTextPreference mFtpHttpMaxDownloadSpeedPref;

	private PreferenceCategory mNzbCatgoryPref;
	private CustomEditTextPreference mNzbMaxDownloadSpeedPref;

	private PreferenceCategory mEmulePref;
	private CustomEditTextPreference mEmuleMaxUploadSpeedPref;
	private CustomEditTextPreference mEmuleMaxDownloadSpeedPref;
	private CheckBoxPreference mEmuleDownloadSchedulePref;

	private PreferenceCategory mDownloadPref;
	private FolderBrowserDialogPreference mDownloadDestPref;
	private FolderBrowserDialogPreference mEmuleDownloadDestPref;

	/**
	 * Cache of the last known server values, keyed by preference key: speed and destination
	 * entries hold Strings and the two schedule entries hold Booleans, because updateConfigView
	 * and updateSchedConfigView cast them to those types.
	 */
	private HashMap<String, Object> mPrefs;

	private Activity mActivity;

	/**
	 * One slot per request kind; each is replaced on every call, and an unfinished occupant is
	 * aborted first.
	 */
	private NetworkTask<Void, Void, DLSInfoConfigVo> mFetchConfigTask;
	private NetworkTask<Void, Void, DLSSchedConfigVo> mFetchScheduleTask;
	private NetworkTask<Void, Void, BasicVo> mSetConfigTask;
	private NetworkTask<Void, Void, BasicVo> mSetScheduleTask;
	/**
	 * Kept so handleError can tell whether an error dialog is already on screen.
	 */
	private CustomAlertDialog mAlertDialog;

	private boolean mEmuleEnabled = false;
	/**
	 * True when the server supports the info API version with download destinations and the file
	 * API; picks the API version used by fetchConfig and setConfig.
	 */
	private boolean mSupportDownloadDest = false;
	private boolean mIsFromLogin = false;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_settings_server);

		mSettingsPref = (PreferenceScreen) findPreference("server");

		// BT
		mBTCatgoryPref = (PreferenceCategory) findPreference("bt");
		mBTMaxUploadSpeedPref = (CustomEditTextPreference) findPreference("bt_max_upload");
		mBTMaxDownloadSpeedPref = (CustomEditTextPreference) findPreference("bt_max_download");
		// The BT schedule checkbox uses the plain key "enabled", which is also the parameter name
		// sent to the schedule API.
		mBTDownloadSchedulePref = (CheckBoxPreference) findPreference("enabled");

		// FTP & HTTP
		mFtpHttpCatgoryPref = (PreferenceCategory) findPreference("ftp_http");
		mFtpHttpMaxDownloadSpeedPref = (CustomEditTextPreference) findPreference("ftp_http_max_download");

		// NZB
		mNzbCatgoryPref = (PreferenceCategory) findPreference("nzb");
		mNzbMaxDownloadSpeedPref = (CustomEditTextPreference) findPreference("nzb_max_download");

		// eMule (hidden by default)
		mEmulePref = (PreferenceCategory) findPreference("emule");
		mEmuleMaxUploadSpeedPref = (CustomEditTextPreference) findPreference("emule_max_upload");
		mEmuleMaxDownloadSpeedPref = (CustomEditTextPreference) findPreference("emule_max_download");
		mEmuleDownloadSchedulePref = (CheckBoxPreference) findPreference("emule_enabled");

		// download
		mDownloadPref = (PreferenceCategory) findPreference("download");
		mDownloadDestPref = (FolderBrowserDialogPreference) findPreference("default_destination");
		mEmuleDownloadDestPref = (FolderBrowserDialogPreference) findPreference("emule_default_destination");

		// The eMule category starts hidden; parseConfig adds it back only when the server reports
		// eMule as enabled.
		mSettingsPref.removePreference(mEmulePref);

		// Both APIs are needed for folder choice, so the whole download category is removed if
		// either check fails.
		boolean supportDSInfoV2 = Utils.isSupportedWebAPI("SYNO.DownloadStation.Info", DownloadStationInfo.API_VERSION_DOWNLOAD_DEST);
		boolean supportCoreFileV1 = Utils.isSupportedWebAPI("SYNO.Core.File", CoreFileList.API_VERSION);
		if (supportDSInfoV2 && supportCoreFileV1) {
			mSupportDownloadDest = true;
		} else {
			mSettingsPref.removePreference(mDownloadPref);
			mSupportDownloadDest = false;
		}

		// Placeholder values let updateConfigView cast to String and updateSchedConfigView cast to
		// Boolean before any fetch has answered.
		mPrefs = new HashMap<>();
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

		// Each listener returns true so the preference accepts the new text at once, while the
		// server save runs on its own and then overwrites the summary from mPrefs.
		mBTMaxUploadSpeedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				setConfig(preference, "bt_max_upload", checkValidSpeedString(newValue));
				return true;
			}
		});

		mBTMaxDownloadSpeedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				setConfig(preference, "bt_max_download", checkValidSpeedString(newValue));
				return true;
			}
		});

		mBTDownloadSchedulePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				setSchedule(preference, "enabled", (Boolean) newValue);
				return true;
			}
		});

		mFtpHttpMaxDownloadSpeedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// The server keeps separate FTP and HTTP limits, so one user edit becomes two
				// saves with the same value.
				setConfig(preference, "ftp_max_download", checkValidSpeedString(newValue));
				mSetConfigTask = null; // the FTP save runs on; the HTTP one must not abort it
				setConfig(preference, "http_max_download", checkValidSpeedString(newValue));
				return true;
			}
		});

		mNzbMaxDownloadSpeedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				setConfig(preference, "nzb_max_download", checkValidSpeedString(newValue));
				return true;
			}
		});

		mEmuleMaxUploadSpeedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				setConfig(preference, "emule_max_upload", checkValidSpeedString(newValue));
				return true;
			}
		});

		mEmuleMaxDownloadSpeedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				setConfig(preference, "emule_max_download", checkValidSpeedString(newValue));
				return true;
			}
		});

		mEmuleDownloadSchedulePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				setSchedule(preference, "emule_enabled", (Boolean) newValue);
				return true;
			}
		});

		mDownloadDestPref.setOnChosenFolderChangeListener(new FolderBrowserDialogPreference.OnChosenFolderChangeListener() {

			@Override
			public void onFolderChosen(String folderPath) {
				// remove the leading '/' (/a => a)
				if (folderPath.startsWith("/")) {
					folderPath = folderPath.substring(1);
				}
				// The folder listeners pass their own preference so it shows "saving" and is
				// re-enabled when the save finishes; "/share/a" is sent as "share/a".
				setConfig(mDownloadDestPref, "default_destination", folderPath);
			}
		});

		mEmuleDownloadDestPref.setOnChosenFolderChangeListener(new FolderBrowserDialogPreference.OnChosenFolderChangeListener() {

			@Override
			public void onFolderChosen(String folderPath) {
				// remove the leading '/' (/a => a)
				if (folderPath.startsWith("/")) {
					folderPath = folderPath.substring(1);
				}
				setConfig(mEmuleDownloadDestPref, "emule_default_destination", folderPath);
			}
		});

		// mActivity is already set here because onAttach runs before onCreate.
		removeNonManagerSetting();
	}

	/**
	 * Turns an empty or null entry into "0", so clearing the field sends 0 rather than an empty
	 * value.
	 */
	private String checkValidSpeedString(Object obj) {
		String value = (String) obj;
		if (TextUtils.isEmpty(value)) {
			value = "0";
		}
		return value;
	}

	/**
	 * Hides the BT, FTP/HTTP, NZB and eMule categories for non-manager accounts. It runs again
	 * after each config parse because parseConfig may add the eMule category back.
	 */
	private void removeNonManagerSetting() {
		DownloadSharedPreferences pref = DownloadSharedPreferences.getInstance(mActivity);
		boolean isManager = pref.isManager();

		// The download category is left in place for non-managers.
		if (!isManager) {
			// BT settings
			mSettingsPref.removePreference(mBTCatgoryPref);

			// FTP & HTTP settings
			mSettingsPref.removePreference(mFtpHttpCatgoryPref);

			// NZB settings
			mSettingsPref.removePreference(mNzbCatgoryPref);

			mSettingsPref.removePreference(mEmulePref);
		}
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// Stored for the preferences lookup, the error dialog and logout.
		mActivity = activity;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Nothing in the code shown sets mIsFromLogin, so here it stays false and both fetches run
		// on every resume.
		if (!mIsFromLogin) {
			fetchConfig();
			fetchSchedule();
		}
	}

	@Override
	public void onPause() {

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
	 * Marks every config preference as loading and disabled, then starts the request. The
	 * listeners either fill mPrefs through parseConfig, show an error dialog, or clear the
	 * summaries on an exception; onFinish re-enables the preferences.
	 */
	private void fetchConfig() {
		if (mFetchConfigTask != null && !mFetchConfigTask.isComplete()) {
			mFetchConfigTask.abort();
		}

		// Must match the version chosen in onCreate so the reply carries destination fields only
		// when the download category is shown.
		int version = mSupportDownloadDest ? DownloadStationInfo.API_VERSION_DOWNLOAD_DEST : DownloadStationInfo.API_VERSION;
		mFetchConfigTask = new DownloadStationInfo<>(DownloadStationInfo.Method.GET_CONFIG,
				version, DLSInfoConfigVo.class);
		mFetchConfigTask.setParam(new BasicKeyValuePair("additional", "transfer,file"));

		mFetchConfigTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLSInfoConfigVo>() {

			@Override
			public void onComplete(DLSInfoConfigVo result) {
				// A null result changes nothing here, so the summaries keep the loading text until
				// another listener changes them.
				if (result == null) {
					return;
				}

				// A reply with an error code is mapped to a ConnectionInfo and shown as a dialog;
				// the cached values are left unchanged.
				ErrorCodeVo vo = result.getError();
				if (vo != null) {
					Common.ConnectionInfo info = Common.ConnectionInfo.fromId(vo.getCode());
					handleError(info);
				} else {
					parseConfig(result);
				}
			}
		});

		// On a transport failure the loading summaries are cleared instead of being left showing.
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

		// Set before execute so the UI is locked while the request is in flight.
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
	 * Same pattern as fetchConfig for the two schedule checkboxes; here onFinish clears their
	 * loading summary and re-enables them whatever the outcome.
	 */
	private void fetchSchedule() {
		if (mFetchScheduleTask != null && !mFetchScheduleTask.isComplete()) {
			mFetchScheduleTask.abort();
		}

		mFetchScheduleTask = new DownloadStationSchedule<>(DownloadStationSchedule.Method.GET_CONFIG,
				DLSSchedConfigVo.class);
		mFetchScheduleTask.setParam(new BasicKeyValuePair("additional", "transfer,file"));

		mFetchScheduleTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLSSchedConfigVo>() {

			@Override
			public void onComplete(DLSSchedConfigVo result) {
				if (result == null) {
					return;
				}

				ErrorCodeVo vo = result.getError();
				if (vo != null) {
					Common.ConnectionInfo info = Common.ConnectionInfo.fromId(vo.getCode());
					handleError(info);
				} else {
					parseSchedConfig(result);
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
	 * Copies the server config into mPrefs and then refreshes the view. FTP/HTTP shows the HTTP
	 * limit alone, since both share one preference.
	 */
	private void parseConfig(DLSInfoConfigVo vo) {
		if (vo == null) {
			return;
		}

		DLSInfoConfigVo.ConfigVo configVo = vo.getData();
		if (configVo == null) {
			return;
		}

		mPrefs.put("bt_max_upload", Integer.toString(configVo.getBTMaxUpload()));
		mPrefs.put("bt_max_download", Integer.toString(configVo.getBTMaxDownload()));
		mPrefs.put("ftp_http_max_download", Integer.toString(configVo.getHttpMaxDownload()));
		mPrefs.put("nzb_max_download", Integer.toString(configVo.getNzbMaxDownload()));

		// An empty path or "/null" shows a prompt to pick a share; otherwise a leading slash is
		// added, so "downloads" becomes "/downloads".
		String dest = configVo.getDefaultDestination();
		if (TextUtils.isEmpty(dest) || dest.equalsIgnoreCase("/null")) {
			dest = getString(R.string.str_download_warning_select_share);
		} else if (!dest.startsWith("/")) {
			dest = "/" + dest;
		}
		mPrefs.put("default_destination", dest);

		// Shows or hides the eMule category to match the server, and also drops the eMule folder
		// picker when eMule is off.
		mEmuleEnabled = configVo.getEmuleEnabled();
		if (mEmuleEnabled) {
			mSettingsPref.addPreference(mEmulePref);
		} else {
			mSettingsPref.removePreference(mEmulePref);
			mDownloadPref.removePreference(mEmuleDownloadDestPref);
		}
		mPrefs.put("emule_max_upload", Integer.toString(configVo.getEmuleMaxUpload()));
		mPrefs.put("emule_max_download", Integer.toString(configVo.getEmuleMaxDownload()));

		dest = configVo.getEmuleDestination();
		if (TextUtils.isEmpty(dest) || dest.equalsIgnoreCase("/null")) {
			dest = getString(R.string.str_download_warning_select_share);
		} else if (!dest.startsWith("/")) {
			dest = "/" + dest;
		}
		mPrefs.put("emule_default_destination", dest);

		// Re-enabled here as well as in onFinish, so values are editable as soon as they are
		// shown.
		mBTMaxUploadSpeedPref.setEnabled(true);
		mBTMaxDownloadSpeedPref.setEnabled(true);
		mFtpHttpMaxDownloadSpeedPref.setEnabled(true);
		mNzbMaxDownloadSpeedPref.setEnabled(true);
		mEmuleMaxUploadSpeedPref.setEnabled(true);
		mEmuleMaxDownloadSpeedPref.setEnabled(true);
		mDownloadDestPref.setEnabled(true);
		mEmuleDownloadDestPref.setEnabled(true);

		updateConfigView();
		// Needed because the eMule branch above may have re-added a category that non-managers
		// must not see.
		removeNonManagerSetting();
	}

	/**
	 * Copies both schedule flags into mPrefs and ticks the checkboxes; a null reply or null data
	 * leaves them unchanged.
	 */
	private void parseSchedConfig(DLSSchedConfigVo vo) {
		if (vo == null) {
			return;
		}

		DLSSchedConfigVo.ShedConfigVo configVo = vo.getData();
		if (configVo == null) {
			return;
		}

		mPrefs.put("enabled", configVo.getEnabled());
		mPrefs.put("emule_enabled", configVo.getEmnuleEnabled());

		updateSchedConfigView();
	}

	/**
	 * Sends one key/value to the server config API. The preference shows "saving" and is disabled
	 * until the task finishes. mPrefs is updated only on an error-free reply, and onFinish always
	 * redraws from mPrefs, so a failed save shows the old value again.
	 */
	private void setConfig(final Preference preference, final String key, final String value) {
		// A quick second edit aborts the first save; the FTP/HTTP listener clears this field
		// beforehand to keep both saves alive.
		if (mSetConfigTask != null && !mSetConfigTask.isComplete()) {
			mSetConfigTask.abort();
		}

		int version = mSupportDownloadDest ? DownloadStationInfo.API_VERSION_DOWNLOAD_DEST : DownloadStationInfo.API_VERSION;
		mSetConfigTask = new DownloadStationInfo<>(DownloadStationInfo.Method.SET_SERVER_CONFIG,
				version, BasicVo.class);
		// Only the changed key is sent, so other server settings are not touched.
		mSetConfigTask.setParam(new BasicKeyValuePair(key, value));

		mSetConfigTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<BasicVo>() {

			@Override
			public void onComplete(BasicVo result) {
				if (result == null) {
					return;
				}

				ErrorCodeVo vo = result.getError();
				if (vo != null) {
					Common.ConnectionInfo info = Common.ConnectionInfo.fromId(vo.getCode());
					handleError(info);
				} else {
					// ftp and http speeds share a single preference
					if (key.equalsIgnoreCase("ftp_max_download")
							|| key.equalsIgnoreCase("http_max_download")) {
						mPrefs.put("ftp_http_max_download", value);

					} else if (key.equalsIgnoreCase("default_destination")
							|| key.equalsIgnoreCase("emule_default_destination")) {
						// The picker sends "a" without a slash, while the cache keeps the
						// displayed form "/a"; an empty value is cached as "/".
						String dest = (TextUtils.isEmpty(value) || !value.startsWith("/")) ? "/" + value : value;
						mPrefs.put(key, dest);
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

		// No summary is set here because updateConfigView rewrites every summary from mPrefs.
		mSetConfigTask.setOnFinishListener(new NetworkTask.OnFinishListener() {

			@Override
			public void onFinish() {
				preference.setEnabled(true);
				updateConfigView();
			}
		});

		// Set after the listeners are attached and before execute, so the saving state is visible
		// for the whole request.
		preference.setSummary(R.string.str_saving);
		preference.setEnabled(false);

		mSetConfigTask.execute();
	}

	/**
	 * Schedule counterpart of setConfig; the boolean is sent as "yes" or "no" and cached as a
	 * Boolean under the same key.
	 */
	private void setSchedule(final Preference preference, final String key, final boolean value) {
		if (mSetScheduleTask != null && !mSetScheduleTask.isComplete()) {
			mSetScheduleTask.abort();
		}

		mSetScheduleTask = new DownloadStationSchedule<>(DownloadStationSchedule.Method.SET_CONFIG,
				BasicVo.class);
		mSetScheduleTask.setParam(new BasicKeyValuePair(key, (value) ? "yes" : "no"));

		mSetScheduleTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<BasicVo>() {

			@Override
			public void onComplete(BasicVo result) {
				if (result == null) {
					return;
				}

				ErrorCodeVo vo = result.getError();
				if (vo != null) {
					Common.ConnectionInfo info = Common.ConnectionInfo.fromId(vo.getCode());
					handleError(info);
				} else {
					// Autoboxed into a Boolean, which is the type updateSchedConfigView casts to.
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

		// The summary is cleared because checkboxes show no value text; the checked state comes
		// back from mPrefs, which undoes a failed toggle.
		mSetScheduleTask.setOnFinishListener(new NetworkTask.OnFinishListener() {

			@Override
			public void onFinish() {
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
	 * Writes both the summary and the edit text, so the dialog opens with the current server
	 * value.
	 */
	private void updateConfigView() {
		mBTMaxUploadSpeedPref.setSummary((String) mPrefs.get("bt_max_upload"));
		mBTMaxUploadSpeedPref.setText((String) mPrefs.get("bt_max_upload"));

		mBTMaxDownloadSpeedPref.setSummary((String) mPrefs.get("bt_max_download"));
		mBTMaxDownloadSpeedPref.setText((String) mPrefs.get("bt_max_download"));

		mFtpHttpMaxDownloadSpeedPref.setSummary((String) mPrefs.get("ftp_http_max_download"));
		mFtpHttpMaxDownloadSpeedPref.setText((String) mPrefs.get("ftp_http_max_download"));

		mNzbMaxDownloadSpeedPref.setSummary((String) mPrefs.get("nzb_max_download"));
		mNzbMaxDownloadSpeedPref.setText((String) mPrefs.get("nzb_max_download"));

		mEmuleMaxUploadSpeedPref.setSummary((String) mPrefs.get("emule_max_upload"));
		mEmuleMaxUploadSpeedPref.setText((String) mPrefs.get("emule_max_upload"));

		mEmuleMaxDownloadSpeedPref.setSummary((String) mPrefs.get("emule_max_download"));
		mEmuleMaxDownloadSpeedPref.setText((String) mPrefs.get("emule_max_download"));

		// The folder pickers only show the path as a summary; they have no text to set.
		mDownloadDestPref.setSummary((String) mPrefs.get("default_destination"));
		mEmuleDownloadDestPref.setSummary((String) mPrefs.get("emule_default_destination"));
	}

	/**
	 * The casts assume both schedule keys always hold Booleans, which the placeholders in onCreate
	 * and every put of those keys keep.
	 */
	private void updateSchedConfigView() {
		mBTDownloadSchedulePref.setChecked((Boolean) mPrefs.get("enabled"));
		mEmuleDownloadSchedulePref.setChecked((Boolean) mPrefs.get("emule_enabled"));
	}

	/**
	 * Converts an exception into a ConnectionInfo through ErrorMsg so network failures and server
	 * error codes share one dialog path.
	 */
	private void handleError(Exception e) {
		Common.ConnectionInfo info = ErrorMsg.handleError(e);
		handleError(info);
	}

	/**
	 * Shows at most one error dialog at a time: later errors are dropped while it is showing or
	 * when the activity is gone or finishing.
	 */
	private void handleError(final Common.ConnectionInfo connInfo) {
		if (mActivity == null || mActivity.isFinishing()) {
			return;
		}

		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			return;
		}

		String title = getString(R.string.str_tab_title_setting);
		String message = getString(connInfo.getStringResId());
		mAlertDialog = new CustomAlertDialog.Builder(mActivity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only errors that Utils.shouldLogout accepts end the session; other
						// errors just close the dialog.
						if (Utils.shouldLogout(connInfo)) {
							onLogout();
						}
					}
				}).create();

		mAlertDialog.show();
	}

	/**
	 * Public so the logout can also be triggered from outside this fragment; it relies on
	 * mActivity having been set by onAttach.
	 */
	public void onLogout() {
		Utils.logout(mActivity);
	}
}
