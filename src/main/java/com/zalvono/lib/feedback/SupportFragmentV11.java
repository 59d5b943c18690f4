/*
 * Runs the same support form flow as SupportActivity.SupportFragment, but on the platform Fragment
 * class. Arguments supply the log path and app name, composeUrl builds the query URL, and the
 * WebView loads the form. The form's JavaScript bridge hands each submission to checkSupportForm,
 * which leads through a privacy warning to SendSupportTask. One progress dialog covers both page
 * loads and the upload. Unlike the nested fragment, cancelling a page load here only stops it and
 * does not leave the screen, and no action bar setup is done.
 */
package com.zalvono.lib.feedback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvono.lib.R;
import com.zalvono.lib.net.NetworkTask;
import com.zalvono.lib.net.NetworkUtil;
import com.zalvono.lib.util.Utilities;
import com.zalvono.lib.widget.NoZoomControlWebView;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class SupportFragmentV11 extends Fragment {
	/**
	 * The host must store the log path and app name under these argument keys, which have the same
	 * values as the keys in SupportActivity.
	 */
	public static final String KEY_EXTRA_APP_NAME = "appName";
	public static final String KEY_LOG_PATH = "log_path";

	public static final String CHARSET = "UTF-8";
	public static final String KEY_LANG = "lang";
	public static final String KEY_APP_NAME = "app_name";
	public static final String KEY_PLATFORM = "platform";
	public static final String KEY_APP_VERSION = "app_version";
	public static final String KEY_DEV_INFO = "dev_info";
	public static final String TAG = SupportFragmentV11.class.getSimpleName();
	public static final String SUPPORT_URL = "https://www.zalvono.com/mobile/mform/support_form.htm";

	private String mLang = "";
	/**
	 * A null app name from the arguments is replaced in composeUrl; mLogPath stays null when it is
	 * not given and goes to SendSupportTask unchanged.
	 */
	private String mAppName = "";
	private String mPlatform = "";
	private String mAppVersion = "";
	private String mLogPath = null;
	private NoZoomControlWebView mWebview;
	/**
	 * Shared by page loading and by the upload; the cancel listener set on it last decides what
	 * cancelling does.
	 */
	private ProgressDialog mProgressDialog;
	private AlertDialog mPrivacyWarningDialog;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			mLogPath = bundle.getString(KEY_LOG_PATH);
			mAppName = bundle.getString(KEY_EXTRA_APP_NAME);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		mWebview = (NoZoomControlWebView) inflater.inflate(R.layout.support_webview_layout, container, false);
		
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(getString(R.string.loading));
		// Until a submit is accepted, cancelling the spinner only stops the page load and the
		// fragment stays open; sendSupportForm swaps this listener.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(final DialogInterface dialog) {
				mWebview.stopLoading();
				dialog.dismiss();
			}
		});

		mWebview.getSettings().setSupportZoom(true);
		mWebview.getSettings().setBuiltInZoomControls(true);
		mWebview.getSettings().setJavaScriptEnabled(true);
		// enable local storage
		mWebview.getSettings().setDomStorageEnabled(true);

		// start a applications caching system
		final String appCacheDir = getActivity().getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
		mWebview.getSettings().setAppCachePath(appCacheDir);
		mWebview.getSettings().setAllowFileAccess(true);
		mWebview.getSettings().setAppCacheEnabled(true);
		// set the default cache mode
		mWebview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		mWebview.setWebViewClient(new WebViewClient() {
			/*
			 * override web client to prevent the default behavior shouldOverrideUrlLoading - the page should intercept the URL loading.
			 */
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				// Navigations that reach this callback are consumed without being loaded, so the
				// page stays on the URL built by composeUrl.
				return true;
			}

			@Override
			public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
				mProgressDialog.show();
			}

			@Override
			public void onPageFinished(final WebView view, final String url) {
				mProgressDialog.dismiss();
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
				// refuse pages with an invalid certificate
				handler.cancel();
			}
		});
		mWebview.setWebChromeClient(new WebChromeClient());

		// Bridge calls can come from off the UI thread, so each submit is posted to it; with no
		// activity attached, the submit is dropped.
		mWebview.addJavascriptInterface(new JavascriptHandler(new JavascriptHandler.Listener() {
			@Override
			public void onSubmit(final String result) {
				final Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							checkSupportForm(activity, result);
						}
					});
				}
			}
		}), "SYNOFeedback");

		// Each call to onCreateView rebuilds the URL and reloads the form.
		mWebview.loadUrl(composeUrl());
		return mWebview;
	}

	/**
	 * Appends lang, app_name, platform, app_version and dev_info to SUPPORT_URL, with each value
	 * unchanged. With language "de", app name "notes" and version "1.0", the query reads
	 * ?lang=de&app_name=notes&platform=Android&app_version=1.0&dev_info= followed by
	 * SendSupportTask.getDeviceInfo(). When the fragment is detached, language and version keep
	 * their earlier values, which are empty at first.
	 */
	private String composeUrl() {
		final Activity activity = getActivity();
		if (activity != null) {
			mLang = Utilities.getLanguageString(activity);
			if (TextUtils.isEmpty(mAppName)) {
				mAppName = Utilities.getPackageLastName(activity);
			}

			mAppVersion = Utilities.getVersionName(activity, getClass());
		}

		mPlatform = "Android";

		final StringBuilder sb = new StringBuilder();
		sb.append(SUPPORT_URL);

		sb.append("?");
		sb.append(KEY_LANG);
		sb.append("=");
		sb.append(mLang);

		sb.append("&");
		sb.append(KEY_APP_NAME);
		sb.append("=");
		sb.append(mAppName);

		sb.append("&");
		sb.append(KEY_PLATFORM);
		sb.append("=");
		sb.append(mPlatform);

		sb.append("&");
		sb.append(KEY_APP_VERSION);
		sb.append("=");
		sb.append(mAppVersion);

		sb.append("&");
		sb.append(KEY_DEV_INFO);
		sb.append("=");
		sb.append(SendSupportTask.getDeviceInfo());

		return sb.toString();
	}

	/**
	 * Only one privacy warning at a time. The field is cleared by Yes, No or cancelling the warning,
	 * and submits made while it is set are ignored.
	 */
	private void checkSupportForm(final Context context, final String submitInfo) {
		// Connectivity is checked on every submit before the one-warning rule, so a submit made
		// while offline always shows its error.
		if (!NetworkUtil.hasInternetAccess(context)) {
			showErrorDialog(R.string.error, R.string.no_network_connection, null);
		} else if (mPrivacyWarningDialog == null) {
			try {
				final JSONObject json = new JSONObject(submitInfo);
				if (json != null) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(context);
					mPrivacyWarningDialog = builder
							.setMessage(R.string.str_feedback_privacy_warning)
							.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									// Yes sends before the field is cleared, so a later submit may
									// open a new warning while the upload is still running.
									sendSupportForm(json);
									dialog.dismiss();
									mPrivacyWarningDialog = null;
								}
							})
							.setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									dialog.dismiss();
									mPrivacyWarningDialog = null;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(final DialogInterface dialog) {
									mPrivacyWarningDialog = null;
								}
							})
							.create();
					mPrivacyWarningDialog.show();
				}
			} catch (final JSONException jsone) {
				Log.e(TAG, "JSONException", jsone);
				showErrorDialog(R.string.error, R.string.error_unknown, null);
			}
		}
	}

	/**
	 * One task is created for each accepted submit; nothing happens if the fragment is detached.
	 */
	private void sendSupportForm(final JSONObject json) {
		final Activity activity = getActivity();
		if (activity != null) {
			final NetworkTask<Void, Void, String> task = new SendSupportTask(activity, json, mLogPath);
			// From here on, cancelling the spinner aborts this task instead of stopping a page
			// load, and this also holds for all later loads.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(final DialogInterface dialog) {
					if (task != null) {
						task.abort();
					}
					dialog.dismiss();
				}
			});

			task.setOnCompleteListener(new NetworkTask.OnCompleteListener<String>() {

				@Override
				public void onComplete(final String result) {
					// The reply must be JSON with an integer "success". A value of 0 gives an
					// error and any other value goes back. A missing key or invalid JSON lands in
					// the catch block.
					mProgressDialog.dismiss();
					try {
						final JSONObject json = new JSONObject(result);
						if (json == null || json.getInt("success") == 0) {
							showErrorDialog(R.string.error, R.string.error_unknown, null);
						} else {
							Activity activity = getActivity();
							if (activity != null) {
								activity.onBackPressed();
							}
						}
					} catch (JSONException jsone) {
						Log.e(TAG, "JSONException: " + result, jsone);
						showErrorDialog(R.string.error, R.string.error_unknown, null);
					}
				}
			});

			// Exceptions from the task become a connection-failed message rather than the generic
			// error.
			task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {

				@Override
				public void onException(Exception exception) {
					mProgressDialog.dismiss();
					showErrorDialog(R.string.error, R.string.error_conn_failed, null);
				}
			});

			mProgressDialog.show();
			task.execute();
		}
	}

	/**
	 * Shows a one-button error dialog; with a null listener, OK only closes it, and nothing is
	 * shown when the fragment is detached.
	 */
	public void showErrorDialog(final int titleResId, final int mesageResId, final DialogInterface.OnClickListener listener) {
		final Activity activity = getActivity();
		if (activity != null) {
			final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
			dialog.setTitle(titleResId);
			dialog.setMessage(mesageResId);
			dialog.setPositiveButton(R.string.str_ok, listener);
			dialog.show();
		}
	}
}
