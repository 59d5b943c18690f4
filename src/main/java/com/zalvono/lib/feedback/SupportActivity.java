/*
 * Hosts a web support form and passes what the user submits there to a network task. The activity
 * copies the log path and app name extras into the arguments of a nested fragment. That fragment
 * builds a query URL, loads the form in a WebView and registers a JavaScript bridge. When the page
 * calls the bridge, the fragment checks connectivity, asks for consent through a privacy warning,
 * then runs SendSupportTask with the parsed JSON and the log path. One progress dialog covers both
 * page loading and sending, and its cancel listener is swapped when sending starts.
 */
package com.zalvono.lib.feedback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.zalvono.lib.R;
import com.zalvono.lib.net.NetworkTask;
import com.zalvono.lib.net.NetworkUtil;
import com.zalvono.lib.util.Utilities;
import com.zalvono.lib.widget.NoZoomControlWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two keys serve both as the intent extra names this activity reads and as the argument keys
 * the fragment reads.
 */
public class SupportActivity extends SherlockFragmentActivity {
	public static final String KEY_EXTRA_APP_NAME = "appName";
	public static final String KEY_LOG_PATH = "log_path";
	
	/**
	 * Because it is a static nested class, it can be instantiated without an outer activity
	 * instance, which fragment re-creation needs.
	 */
	public static class SupportFragment extends SherlockFragment {
		public static final String CHARSET = "UTF-8";
		/**
		 * KEY_LANG through KEY_DEV_INFO are the query parameter names that composeUrl appends, in
		 * this order.
		 */
		public static final String KEY_LANG = "lang";
		public static final String KEY_APP_NAME = "app_name";
		public static final String KEY_PLATFORM = "platform";
		public static final String KEY_APP_VERSION = "app_version";
		public static final String KEY_DEV_INFO = "dev_info";
		public static final String TAG = SupportFragment.class.getSimpleName();
		public static final String SUPPORT_URL = "https://www.zalvono.com/mobile/mform/support_form.htm";

		private String mLang = "";
		/**
		 * Can become null when the arguments lack the key; composeUrl replaces a null or empty
		 * value with the package's last name.
		 */
		private String mAppName = "";
		private String mPlatform = "";
		private String mAppVersion = "";
		/**
		 * Stays null when the intent had no log path extra, and is handed to SendSupportTask
		 * unchanged.
		 */
		private String mLogPath = null;
		private NoZoomControlWebView mWebview;
		/**
		 * Shared by page loading and by the upload; whichever cancel listener was set last decides
		 * what cancelling does.
		 */
		private ProgressDialog mProgressDialog;
		private AlertDialog mPrivacyWarningDialog;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The activity below always sets a bundle when it has an intent, but either key may be
			// absent, and getString then returns null.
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
			// Until a submit is accepted, cancelling the spinner stops the page load and leaves
			// the screen; sendSupportForm later replaces this listener.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(final DialogInterface dialog) {
					mWebview.stopLoading();
					dialog.dismiss();
					getActivity().onBackPressed();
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
				 * override web client to prevent the default behavior
				 * shouldOverrideUrlLoading - the page should intercept the URL loading.
				 * 
				 */
				@Override
				public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
					// Returning true tells the WebView the host has handled the URL, and since
					// nothing else is done with it, navigations that reach this callback are never
					// loaded.
					return true;
				}

				@Override
				public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
					// Works with onPageFinished so that page loading is covered by the shared
					// spinner.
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

			// The page calls onSubmit through the object registered under this name. The call may
			// arrive off the UI thread, so the work is posted to the UI thread before any dialog
			// is built.
			mWebview.addJavascriptInterface(new JavascriptHandler(new JavascriptHandler.Listener() {
				@Override
				public void onSubmit(final String result) {
					final Activity activity = getActivity();
					// When the fragment is detached there is no activity, and the submit is
					// dropped.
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

			// Loading happens only here, so each new view rebuilds the URL and reloads the form.
			mWebview.loadUrl(composeUrl());
			return mWebview;
		}

		@Override
		public void onActivityCreated(final Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Shows the up arrow and the title; the activity's onOptionsItemSelected treats the
			// arrow as back.
			if (getSherlockActivity() != null && getSherlockActivity().getSupportActionBar() != null) {
				getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSherlockActivity().getSupportActionBar().setTitle(R.string.str_support);
			}
		}
		
		/**
		 * Builds the form URL from SUPPORT_URL and five query parameters, taking fresh language
		 * and version values when an activity is attached. For example, if getLanguageString
		 * returns "en", the app name is "photo" and the version is "2.1", the result is
		 * SUPPORT_URL?lang=en&app_name=photo&platform=Android&app_version=2.1&dev_info= followed
		 * by SendSupportTask.getDeviceInfo(). Values are appended unchanged.
		 */
		private String composeUrl() {
			final Activity activity = getActivity();
			// Without an activity, mLang and mAppVersion keep their earlier values, which are
			// empty on first use, and mAppName is used as it is.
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
		 * Runs on the UI thread. A non-null mPrivacyWarningDialog means a warning is already open,
		 * so repeat submits are ignored until Yes, No or cancelling the warning clears the field.
		 */
		private void checkSupportForm(final Context context, final String submitInfo) {
			// The network check runs first on every submit, so a submit made while offline shows
			// its error even if a warning is already open.
			if (!NetworkUtil.hasInternetAccess(context)) {
				showErrorDialog(R.string.error, R.string.no_network_connection, null);
			} else if (mPrivacyWarningDialog == null) {
				try {
					// If the page data is not valid JSON, the warning is skipped and the generic
					// error is shown from the catch block.
					final JSONObject json = new JSONObject(submitInfo);
					if (json != null) {
						final AlertDialog.Builder builder = new AlertDialog.Builder(context);
						mPrivacyWarningDialog = builder
								.setMessage(R.string.str_feedback_privacy_warning)
								.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										// Sending starts before the warning is dismissed and the
										// field is cleared, and sendSupportForm shows the spinner,
										// so the upload runs under the progress dialog.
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
		 * Creates one SendSupportTask for each accepted submit, wires its callbacks, then shows
		 * the spinner and executes the task. If the fragment has lost its activity, nothing is
		 * sent and no error is shown.
		 */
		private void sendSupportForm(final JSONObject json) {
			final Activity activity = getActivity();
			if (activity != null) {
				final NetworkTask<Void, Void, String> task = new SendSupportTask(activity, json, mLogPath);
				// Replaces the page-load cancel behaviour. From now on, cancelling the spinner
				// aborts this task and keeps the screen open, and this also holds for later page
				// loads.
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
						// Expects a JSON reply with an integer "success". A value of 0 shows an
						// error and any other value leaves the screen through back. A missing key
						// or a reply that cannot be parsed throws JSONException and lands in the
						// catch block.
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
				
				// When the task reports an exception, the spinner is hidden and a connection error
				// is shown instead of the generic one.
				task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
					
					@Override
					public void onException(Exception exception) {
						mProgressDialog.dismiss(); 
						showErrorDialog(R.string.error, R.string.error_conn_failed, null);
					}
				});
				
				// The spinner is shown before execute, so it is already up before any callback can
				// dismiss it.
				mProgressDialog.show();
				task.execute();
			}
		}
		
		/**
		 * Shows a one-button error dialog; a null listener lets OK simply close it. Nothing is
		 * shown once the fragment is detached.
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

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each onCreate, including re-creation after a configuration change, puts a new
		// SupportFragment into the frame with replace, which removes any fragment restored there.
		setContentView(R.layout.lib_empty_layout);
		Fragment support = new SupportFragment();
		Intent intent = getIntent();
		if (intent != null) {
			Bundle args = new Bundle();
			// Only extras that are actually present are copied, so a missing one reads back as
			// null in the fragment.
			if (intent.hasExtra(KEY_LOG_PATH)) {
				args.putString(KEY_LOG_PATH, intent.getStringExtra(KEY_LOG_PATH));
			}
			if (intent.hasExtra(KEY_EXTRA_APP_NAME)) {
				args.putString(KEY_EXTRA_APP_NAME, intent.getStringExtra(KEY_EXTRA_APP_NAME));
			}
			support.setArguments(args);
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.empty_layout_frame, support).commit();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The up arrow acts as back; super is still called, and its result is returned for every
		// item.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
