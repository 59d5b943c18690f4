/*
 * Runs the sign-in screen for a Download Station server: it collects address, account, password,
 * HTTPS and stay-logged-in choices, then drives a chain of network tasks. Each step starts the
 * next from its completion listener: fetchQueryAll, then checkDownloadStationExist (which only
 * reports errors), or testSession, or fetchEncryptInfo, then doLogin, then fetchInfo, which saves
 * the login and opens the main screen. Auto-login starts after the wizard or the GDPR check,
 * imports history from other apps once, then fills the fields from the launch intent or the cached
 * record. mLoginData, mSynoURL and mTestSession are shared by every step. Failures go through
 * handleError, and the OTP and certificate dialogs restart the chain through LoginHandler.
 */
package com.zalvono.DSdownload.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalvono.DSdownload.App;
import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.ErrorMsg;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.net.APIAuth;
import com.zalvono.DSdownload.net.APIEncryption;
import com.zalvono.DSdownload.net.APIInfo;
import com.zalvono.DSdownload.net.APITestSession;
import com.zalvono.DSdownload.net.DownloadStationExist;
import com.zalvono.DSdownload.net.DownloadStationInfo;
import com.zalvono.DSdownload.net.LoginData;
import com.zalvono.DSdownload.net.WebAPI;
import com.zalvono.DSdownload.utils.DownloadSharedPreferences;
import com.zalvono.DSdownload.utils.NetworkTask;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.vos.BasicVo;
import com.zalvono.DSdownload.vos.DLSInfoVo;
import com.zalvono.DSdownload.vos.EncryptVo;
import com.zalvono.DSdownload.vos.ErrorCodeVo;
import com.zalvono.DSdownload.vos.LoginVo;
import com.zalvono.DSdownload.vos.QueryVo;
import com.zalvono.DSdownload.widgets.CustomAlertDialog;
import com.zalvono.lib.util.Utilities;
import com.zalvono.sylib.data.SynoURL;
import com.zalvono.sylib.gdpr.GDPRHelper;
import com.zalvono.sylib.history.HistoryQueryListener;
import com.zalvono.sylib.history.HistoryRecord;
import com.zalvono.sylib.history.ShareHistoryManager;
import com.zalvono.sylib.security.KeyStoreHelper;
import com.zalvono.sylib.security.data.CipherData;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;
import com.zalvono.sylib.syhttp3.relay.RelayException;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;
import com.zalvono.sylib.syhttp3.util.CertificateUtil;
import com.zalvono.sylib.syhttp3.util.CgiEncryption;
import com.zalvono.sylib.util.TrustDeviceHelper;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementing GDPRHelper.Callbacks lets the agreement dialog resume auto-login through
 * onGDPRAgreed once the user answers.
 */
public class LoginActivity extends AppCompatActivity implements GDPRHelper.Callbacks{
    private final static String TAG = "LoginActivity";

    /**
     * The two request codes let onActivityResult tell the wizard's result apart from a record
     * picked on the profile screen.
     */
    private static final int REQUSET_CODE_WIZARD = 1;
    private static final int REQUEST_HISTORY = 0;

    /**
     * ACCOUNT and PASSWORD name parameters that doLogin encrypts with CgiEncryption. SESSION and
     * CLIENT_TIME are appended after encryption, so they are sent in the clear.
     */
    private static final String ACCOUNT = "account";
    private static final String PASSWORD = "passwd";
    private static final String SESSION = "session";
    private static final String CLIENT_TIME = "client_time";

    /**
     * Preference flag set the first time queryHistoryThenLogin starts the history import from
     * other apps, so that import is started only once.
     */
    private static final String KEY_IS_QUERY_OTHER_HISTORY = "query_other_history";
    private ShareHistoryManager mShareHistoryManager;

    private LoginHandler mHandler;
    /**
     * Collects the URL, credentials, OTP code and device-token flag across the steps and is handed
     * to the login task. A retry after an OTP prompt reuses it, so the code entered there is still
     * set on the next attempt.
     */
    private LoginData mLoginData = new LoginData();
    private SynoURL mSynoURL;
    /**
     * Latest login response, read by saveLatestLogin to decide whether the history record is saved
     * as a portal-port service.
     */
    private LoginVo mLoginVo;

    private EditText mAddressEdit;
    private EditText mAccountEdit;
    private EditText mPasswdEdit;
    private CheckBox mIsHttpsCBox;
    private CheckBox mStayLoginCBox;
    private View mLoginView;
    private ImageView profileBtn;
    private View mStayLoginLayout;
    private View mHttpsLayout;

    /**
     * One field per step of the chain. Each step aborts its own unfinished predecessor before
     * creating a new task, so two instances of the same step never run at once.
     */
    private NetworkTask<Void, Void, QueryVo> mFetchQueryAllTask;
    private NetworkTask<Void, Void, Integer> mCheckDownloadStationTask;
    private NetworkTask<Void, Void, BasicVo> mTestSessionTask;
    private NetworkTask<Void, Void, EncryptVo> mFetchEncryptInfoTask;
    private APIAuth<LoginVo> mLoginTask;
    private NetworkTask<Void, Void, DLSInfoVo> mFetchInfoTask;
    private ProgressDialog mProgressDialog;

    /**
     * True only for an auto-login from a cached record. It makes fetchQueryAll try the existing
     * session before a full login, and it stops saveLatestLogin from writing the history record
     * again.
     */
    private boolean mTestSession = false;
    private boolean mIsLargeScreen;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The history manager is opened under a fixed package string rather than this app's
        // context package, so records can be shared with other apps that use the same key.
        mShareHistoryManager = ShareHistoryManager.getInstance(getApplicationContext(), "com.zalvono.dsdownload");

        mIsLargeScreen = getResources().getBoolean(R.bool.large_screen);
        initView();

        // Clears the APIs WebAPI remembers before this screen queries a server again.
        WebAPI.getInstance().resetKnownAPIs();

        // isFromLogout also removes the "logout" extra, so a later check on the same intent no
        // longer sees it.
        if (isFromLogout())
            mShareHistoryManager.disableAutoLogin();

        // Needs the views bound by initView, so it must stay after that call.
        setupAutoLoginField();
        // Created before any dialog can post LoginHandler.LOGIN to it.
        mHandler = new LoginHandler(this);

        // The first-run flag is cleared before the wizard starts. The wizard's result, in
        // onActivityResult, runs queryHistoryThenLogin again, whatever the result code.
        if (Common.needShowWizard(this)) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("firstTimeInstall", false).apply();
            startActivityForResult(new Intent(this, WizardActivity.class), REQUSET_CODE_WIZARD);
        } else {
            // When the agreement is still pending, the helper later calls onGDPRAgreed, which runs
            // queryHistoryThenLogin again.
            GDPRHelper.checkAgreement(this, getSupportFragmentManager(), null);
        }

        // Also runs right away. intentOrCacheLogin returns without logging in until GDPR is
        // agreed, so an early call does nothing and the call from onGDPRAgreed or the wizard
        // result does the work.
        queryHistoryThenLogin();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the preferences again on each resume, so a change made on a settings screen
        // started from here shows up when the user returns.
        setupAutoLoginField();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The progress dialog belongs to this window and is only hidden on errors, so it is
        // dismissed here before the activity goes away.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            super.onBackPressed();
        } else {
            // When no progress dialog is showing, back leaves through Utils.exit instead of plain
            // finishing.
            Utils.exit(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A record picked on the profile screen fills all four fields. Unchecking stay-login also
        // writes false to stayLoginEnabled through the checkbox listener. data is assumed non-null
        // on RESULT_OK.
        if (RESULT_OK == resultCode && requestCode == REQUEST_HISTORY) {
            Bundle extras = data.getExtras();

            String address = extras.getString("ip");
            String account = extras.getString("account");
            String password = extras.getString("password");
            boolean isHttps = extras.getBoolean("isHttps", false);

            mAddressEdit.setText(address);
            mAccountEdit.setText(account);
            mPasswdEdit.setText(password);
            mIsHttpsCBox.setChecked(isHttps);
            mStayLoginCBox.setChecked(false);

            setInputFocus();
        }

        // The wizard restarts auto-login whatever its result code, since the first-run flag was
        // already cleared in onCreate.
        if (requestCode == REQUSET_CODE_WIZARD)
            queryHistoryThenLogin();

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // initView inflates a new layout, which loses typed text and box states. The values are
        // copied out first and put back afterwards. Restoring the stay-login box fires its
        // listener and rewrites the same preference.
        String address = mAddressEdit.getText().toString();
        String account = mAccountEdit.getText().toString();
        String password = mPasswdEdit.getText().toString();
        boolean isHttps = mIsHttpsCBox.isChecked();
        boolean isStayLogin = mStayLoginCBox.isChecked();

        initView();

        mAddressEdit.setText(address);
        mAccountEdit.setText(account);
        mPasswdEdit.setText(password);
        mIsHttpsCBox.setChecked(isHttps);
        mStayLoginCBox.setChecked(isStayLogin);
    }

    /**
     * Inflates the layout and binds every view and listener. It runs in onCreate and again on each
     * configuration change, replacing the previous views; the progress dialog is made once and kept.
     */
    private void initView() {
        setContentView(R.layout.activity_login);

        // view finder
        mAddressEdit = (EditText) findViewById(R.id.ip);
        mAccountEdit = (EditText) findViewById(R.id.account);
        mPasswdEdit = (EditText) findViewById(R.id.passwd);
        mIsHttpsCBox = (CheckBox) findViewById(R.id.is_https_chkbox);
        mStayLoginCBox = (CheckBox) findViewById(R.id.stay_login);
        profileBtn = (ImageView) findViewById(R.id.profile_btn);
        mStayLoginLayout = findViewById(R.id.stay_login_layout);
        mHttpsLayout = findViewById(R.id.https_layout);

        // Help and settings links are looked up with null checks because a layout variant may not
        // contain them.
        final View help = findViewById(R.id.login_help);
        if (help != null) {
            help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;
                    // Large screens open the tablet settings action and others the phone one. Both
                    // pass from_login=true.
                    if (mIsLargeScreen) {
                        intent = new Intent("com.zalvono.DSdownload.TABLET_SETTINGS");
                        intent.putExtra("from_login", true);
                    } else {
                        intent = new Intent("com.zalvono.DSdownload.SETTINGS");
                        intent.putExtra("from_login", true);
                    }
                    startActivity(intent);
                }
            });
        }

        final View setting = findViewById(R.id.login_setting);
        if(setting != null) {
            setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent("com.zalvono.DSdownload.LOGIN_SETTINGS");
                    startActivity(intent);
                }
            });
        }

        // Tapping anywhere on the HTTPS row toggles its checkbox. The stay-login row below works
        // the same way.
        mHttpsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isHttps = !mIsHttpsCBox.isChecked();
                mIsHttpsCBox.setChecked(isHttps);
            }
        });

        mStayLoginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isStayLogin = !mStayLoginCBox.isChecked();
                mStayLoginCBox.setChecked(isStayLogin);
            }
        });

        // Stores the stay-login choice immediately on every change, including calls to setChecked
        // made by code, and setupAutoLoginField reads it back.
        mStayLoginCBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getSharedPreferences("stayLoginSettings", MODE_PRIVATE).edit().
                        putBoolean("stayLoginEnabled", isChecked).apply();
            }
        });

        mLoginView = findViewById(R.id.btn_login);
        mLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A button press always does a full login and never tests a cached session.
                mTestSession = false;
                login();
            }
        });

        profileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.zalvono.DSdownload.PROFILE");
                // The picked record comes back to onActivityResult under REQUEST_HISTORY.
                startActivityForResult(intent, REQUEST_HISTORY);
            }
        });

        // The dialog survives view re-creation. Cancelling it with back calls onCancelConnection
        // to abort the running step.
        if (mProgressDialog == null)
            mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onCancelConnection();
            }
        });
    }

    /**
     * With save_ip_account off, the stay-login row is hidden and the HTTPS row becomes the last
     * one, so it gets the bottom-edge background instead of the center one. The box state is
     * always read back from stayLoginSettings.
     */
    private void setupAutoLoginField() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (preferences.getBoolean("save_ip_account", true)) {
            mStayLoginLayout.setVisibility(View.VISIBLE);
            Utilities.resetBackgroundAndPadding(mHttpsLayout, R.drawable.login_edittext_center);
        } else {
            mStayLoginLayout.setVisibility(View.GONE);
            Utilities.resetBackgroundAndPadding(mHttpsLayout, R.drawable.login_edittext_bottom);
        }

        SharedPreferences settings = getSharedPreferences("stayLoginSettings", MODE_PRIVATE);
        boolean isStayLogin = settings.getBoolean("stayLoginEnabled", false);
        mStayLoginCBox.setChecked(isStayLogin);
    }

    private boolean isFromLogout() {
        Intent intent = getIntent();
        String isFromLogout = intent.getStringExtra("logout");
        intent.removeExtra("logout"); // consume the flag so it is handled only once
        return (isFromLogout != null);
    }

    /**
     * Launch extras "address", "user", "pass" and "useHTTPS" fill the form. Only a missing address
     * makes this return false. Missing user or pass leave those fields empty.
     */
    private boolean isFromIntent() {
        Intent intent = getIntent();
        String address = intent.getStringExtra("address");
        String account = intent.getStringExtra("user");
        String passwd = intent.getStringExtra("pass");
        boolean ishttps = intent.getBooleanExtra("useHTTPS", false);

        if (address == null)
            return false;

        mAddressEdit.setText(address);
        mAccountEdit.setText(account);
        mPasswdEdit.setText(passwd);
        mIsHttpsCBox.setChecked(ishttps);

        return true;
    }

    /**
     * Of the four callbacks, only the auto-login one starts a login, with mTestSession set so the
     * cached session is tried first. The latest-login callback just fills the form, the full-info
     * callback does nothing, and a failure only moves focus.
     */
    private void loginFromCache() {
        mShareHistoryManager.getLoginInfo(new ShareHistoryManager.QueryLoginInfoListener() {
            @Override
            public void onGetAutoLoginInfo(HistoryRecord loginInfo) {
                mAddressEdit.setText(loginInfo.getDisplayAddress());
                mAccountEdit.setText(loginInfo.getAccount());
                mIsHttpsCBox.setChecked(loginInfo.isHttps());
                mPasswdEdit.setText(loginInfo.getPassword());
                setInputFocus();
                mTestSession = true;
                login();
            }

            @Override
            public void onGetLatestLoginInfo(HistoryRecord loginInfo) {
                mAddressEdit.setText(loginInfo.getDisplayAddress());
                mAccountEdit.setText(loginInfo.getAccount());
                mIsHttpsCBox.setChecked(loginInfo.isHttps());
                mPasswdEdit.setText(loginInfo.getPassword());
                setInputFocus();
            }

            @Override
            public void onGetLatestLoginFullInfo(HistoryRecord loginInfo) {
            }

            @Override
            public void onQueryLoginInfoFail() {
                setInputFocus();
            }
        });
    }

    /**
     * The flag is written right after the import is started, not when it completes, so only the
     * first call ever imports. Later calls, such as those from the wizard result or GDPR, go
     * straight to intentOrCacheLogin.
     */
    private void queryHistoryThenLogin() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!preferences.getBoolean(KEY_IS_QUERY_OTHER_HISTORY, false)) {
            mShareHistoryManager.queryHistoryFromOtherApp(new HistoryQueryListener()
            {
                @Override
                public void onHistoryQueryComplete() {
                    intentOrCacheLogin();
                }
            });
            preferences.edit().putBoolean(KEY_IS_QUERY_OTHER_HISTORY, true).apply();
        } else {
            intentOrCacheLogin();
        }
    }

    /**
     * Intent extras win over the cache. A launch with an address always does a full login, even
     * when a cached record exists.
     */
    private void intentOrCacheLogin() {
        if (!GDPRHelper.isGDPRAgreed(this)) {
            return;
        }

        if (isFromIntent()) {
            mTestSession = false;
            login();
        } else {
            loginFromCache();
        }
    }

    /**
     * Focuses the first empty field in form order, or the login button when all three are filled.
     */
    private void setInputFocus() {
        if (TextUtils.isEmpty(mAddressEdit.getText()))
            mAddressEdit.requestFocus();
        else if (TextUtils.isEmpty(mAccountEdit.getText()))
            mAccountEdit.requestFocus();
        else if (TextUtils.isEmpty(mPasswdEdit.getText()))
            mPasswdEdit.requestFocus();
        else
            mLoginView.requestFocus();
    }

    /**
     * Aborts only the first unfinished task in chain order, since at most one step should be in
     * flight. The session-test and info tasks are not checked here.
     */
    public void onCancelConnection() {
        if (mFetchQueryAllTask != null && !mFetchQueryAllTask.isComplete()) {
            mFetchQueryAllTask.abort();
        } else if (mCheckDownloadStationTask != null && !mCheckDownloadStationTask.isComplete()) {
            mCheckDownloadStationTask.abort();
        } else if (mFetchEncryptInfoTask != null && !mFetchEncryptInfoTask.isComplete()) {
            mFetchEncryptInfoTask.abort();
        } else if (mLoginTask != null && !mLoginTask.isComplete()) {
            mLoginTask.abort();
        }
    }

    /**
     * Starts with the default admin ports, and passes second_try=true so fetchQueryAll may retry
     * once on the other ports.
     */
    private void login(){
        login(Common.ADMIN_HTTP_PORT, Common.ADMIN_HTTPS_PORT, true);
    }

    /**
     * composeValidURL applies the alternate ports only when the address gives none. It returns
     * null for an address it cannot parse, which ends here with a message and no network call.
     */
    private void login(int http_alt, int https_alt, final boolean second_try) {
        mSynoURL = SynoURL.composeValidURL(mAddressEdit.getText().toString(), mIsHttpsCBox.isChecked(),
                http_alt, https_alt);

        if (mSynoURL == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.str_invalid_url)
                    .setPositiveButton(R.string.str_ok, null)
                    .show();
            return;
        }

        // Drops the previous HTTP client and relay records so nothing from an earlier server or
        // attempt is reused.
        WebAPI.getInstance().resetHttpClient();
        RelayUtil.clearAllRelayRecords();

        mLoginData.setUrl(mSynoURL.getURL());
        // Stored app-wide. saveLatestLogin later reads it back to look up the session id.
        App.setLoginDiskStationURL(mLoginData.getUrl());

        fetchQueryAll(second_try);
    }

    /**
     * Turns on certificate fingerprint checking for the whole chain. Only a successful response in
     * fetchInfo turns it off again.
     */
    public void fetchQueryAll(final boolean second_try) {
        if (mFetchQueryAllTask != null && !mFetchQueryAllTask.isComplete())
            mFetchQueryAllTask.abort();

        DownloadSharedPreferences pref = DownloadSharedPreferences.getInstance(this);
        pref.setVerifyCertFingerprint(true);

        mFetchQueryAllTask = new APIInfo<>(APIInfo.Method.QUERY, QueryVo.class);
        mFetchQueryAllTask.setParam(new BasicKeyValuePair("query", "all"));
        mFetchQueryAllTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<QueryVo>() {
            @Override
            public void onComplete(QueryVo result) {
                if (result == null)
                    return;

                // Error means an unsupported server version. A missing DownloadStation.Info API
                // means a further probe is needed. Otherwise a cached session is tested, or a full
                // encrypted login is started.
                if (result.getError() != null)
                    handleError(Common.ConnectionInfo.ERR_NOT_SUPPORT_VERSION);
                else if (!result.getData().containsKey("SYNO.DownloadStation.Info"))
                    checkDownloadStationExist();
                else if (mTestSession)
                    testSession();
                else
                    fetchEncryptInfo();
            }
        });
        mFetchQueryAllTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, "fetchQueryAll: ", e);
                // Fingerprint mismatches and relay errno 19 are reported at once. Any other
                // exception on the first attempt retries with the SRM admin ports and
                // second_try=false. For example, if ADMIN_HTTP_PORT times out, login retries on
                // SRM_ADMIN_HTTP_PORT, and a second failure reaches handleError.
                if (e instanceof CertificateFingerprintException)
                    handleError(e);
                else if (e instanceof RelayException && ((RelayException) e).getErrno() == 19)
                    handleError(Common.ConnectionInfo.RELAY_ERR_DISABLED);
                else if (second_try){
                    // retry once on the alternative ports
                    login(Common.SRM_ADMIN_HTTP_PORT, Common.SRM_ADMIN_HTTPS_PORT, false);
                } else
                    handleError(e);
            }
        });
        mFetchQueryAllTask.execute();

        // Shown after execute. Every later step reuses the same dialog until handleError hides it
        // or finish closes the screen.
        mProgressDialog.show();
    }

    /**
     * Runs only when the API list lacks DownloadStation.Info, so both outcomes are errors. A 404
     * status means the package is not running, and any other status is reported as an unsupported
     * version.
     */
    public void checkDownloadStationExist() {
        if (mCheckDownloadStationTask != null && !mCheckDownloadStationTask.isComplete()) {
            mCheckDownloadStationTask.abort();
        }

        mCheckDownloadStationTask = new DownloadStationExist();
        mCheckDownloadStationTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<Integer>() {
            @Override
            public void onComplete(Integer result) {
                if (result == HttpURLConnection.HTTP_NOT_FOUND)
                    handleError(Common.ConnectionInfo.ERR_NORUNNING_STATION);
                else
                    handleError(Common.ConnectionInfo.ERR_NOT_SUPPORT_VERSION);
            }
        });
        mCheckDownloadStationTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, "checkDownloadStationExist: ", e);
                handleError(e);
            }
        });
        mCheckDownloadStationTask.execute();
    }

    /**
     * Success skips both the encryption and auth steps and goes straight to fetchInfo. A null
     * result, an API error or an exception all fall back to fetchEncryptInfo.
     */
    private void testSession() {
        if (mTestSessionTask != null && !mTestSessionTask.isComplete()) {
            mTestSessionTask.abort();
        }

        mTestSessionTask = new APITestSession<>(APITestSession.Method.CHECK, BasicVo.class);
        mTestSessionTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<BasicVo>() {
            @Override
            public void onComplete(BasicVo result) {
                if (result == null)
                    fetchEncryptInfo();
                else if (result.getError() != null)
                    fetchEncryptInfo();
                else
                    fetchInfo();
            }
        });
        mTestSessionTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, "testSession: ", e);
                // fall back to a full login
                fetchEncryptInfo();
            }
        });
        mTestSessionTask.execute();
    }

    /**
     * Gets the server's public key, cipher parameters and clock. An API error is mapped to a
     * ConnectionInfo message. A null result stops the chain silently.
     */
    public void fetchEncryptInfo() {
        if (mFetchEncryptInfoTask != null && !mFetchEncryptInfoTask.isComplete())
            mFetchEncryptInfoTask.abort();

        mFetchEncryptInfoTask = new APIEncryption<>(APIEncryption.Method.GET_INFO, EncryptVo.class);
        mFetchEncryptInfoTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<EncryptVo>() {
            @Override
            public void onComplete(EncryptVo result) {
                if (result == null)
                    return;

                ErrorCodeVo error = result.getError();
                if (error != null) {
                    Common.ConnectionInfo e = Common.ConnectionInfo.fromId(error.getCode());
                    handleError(e);
                } else {
                    CgiEncryption encryption = new CgiEncryption();
                    encryption.setPublicKeyFromB64PKCS(result.getData().getPublicKey());
                    encryption.setCipherText(result.getData().getCipherKey());
                    encryption.setCipherToken(result.getData().getCipherToken());
                    int serverTime = result.getData().getServerTime();
                    long now = System.currentTimeMillis() / 1000;
                    // Bias is server seconds minus device seconds. For example, server time
                    // 1000100 and device time 1000000 give a bias of +100, which CgiEncryption
                    // uses to offset its timestamps.
                    int diff = (int)(serverTime - now);
                    encryption.setTimeBias(diff);

                    doLogin(encryption);
                }
            }
        });
        mFetchEncryptInfoTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, "fetchEncryptInfo: ", e);
                handleError(e);
            }
        });
        mFetchEncryptInfoTask.execute();
    }

    /**
     * Reads the credentials from the fields at send time, not from the earlier steps, and records
     * them in mLoginData before encrypting.
     */
    public void doLogin(CgiEncryption encryption) {
        if (mLoginTask != null && !mLoginTask.isComplete())
            mLoginTask.abort();

        mLoginTask = new APIAuth<>(APIAuth.Method.LOGIN, LoginVo.class);

        List<BasicKeyValuePair> list = new ArrayList<>();
        final String account = mAccountEdit.getText().toString();
        String passwd = mPasswdEdit.getText().toString();

        mLoginData.setAccount(account);
        mLoginData.setPassword(passwd);

        list.add(new BasicKeyValuePair(ACCOUNT, account));
        list.add(new BasicKeyValuePair(PASSWORD, passwd));

        // Only account and password go through encryptFromParamList. The session name and client
        // time added after it are plain parameters.
        List<BasicKeyValuePair> listEnc = encryption.encryptFromParamList(list);
        listEnc.add(new BasicKeyValuePair(SESSION, "DownloadStation"));

        // client_time is whole seconds since the epoch, for example 1700000000123 ms becomes
        // "1700000000".
        long now = System.currentTimeMillis();
        now = now / 1000;
        String client_time = Long.valueOf(now).toString();
        listEnc.add(new BasicKeyValuePair(CLIENT_TIME, client_time));

        mLoginTask.setParams(listEnc);
        mLoginTask.setLoginData(mLoginData);

        mLoginTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<LoginVo>() {
            @Override
            public void onComplete(LoginVo result) {
                if (result == null)
                    return;

                mLoginVo = result;
                ErrorCodeVo error = result.getError();
                if (error != null){
                    // When the task reports OTP support, the code maps to a detailed APIAuthError,
                    // which may open the OTP dialog. Otherwise every error except the invalid
                    // portal port is shown as a bad account.
                    if (mLoginTask.suuportOTPforce()) {
                        Common.APIAuthError e = Common.APIAuthError.fromCode(error.getCode());
                        handleLoginError(e);
                    }
                    else {
                        if(error.getCode() == Common.APIAuthError.WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID.getCode())
                            handleError(Common.ConnectionInfo.ERR_PORTAL_PORT_INVALID);
                        else
                            handleError(Common.ConnectionInfo.ERR_ACCOUNT);
                    }
                }
                else{
                    //update trust device
                    String did = result.getDID();
                    // A device id is returned only when one was issued. It is stored under the
                    // host and account so a later login can use the trusted device.
                    if (!TextUtils.isEmpty(did)) {
                        TrustDeviceHelper.getInstance(App.getContext()).addDeviceId(mLoginData.getHost(), mLoginData.getAccount(), did);
                    }

                    fetchInfo();
                }
            }
        });
        mLoginTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, "doLogin: ",e);
                handleError(e);
            }
        });
        mLoginTask.execute();
    }

    /**
     * Last step of every path, reached after a full login or a successful session test.
     */
    public void fetchInfo() {
        if (mFetchInfoTask != null && !mFetchInfoTask.isComplete())
            mFetchInfoTask.abort();

        mFetchInfoTask = new DownloadStationInfo<>(DownloadStationInfo.Method.GET_INFO,
                DownloadStationInfo.API_VERSION, DLSInfoVo.class);
        mFetchInfoTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<DLSInfoVo>() {
            @Override
            public void onComplete(DLSInfoVo result) {
                if (result == null)
                    return;

                DownloadSharedPreferences pref = DownloadSharedPreferences.getInstance(LoginActivity.this);
                // Fingerprint checking is switched off as soon as any response arrives, before the
                // error check.
                pref.setVerifyCertFingerprint(false);

                ErrorCodeVo error = result.getError();
                if (error != null)
                {
                    Common.ConnectionInfo e = Common.ConnectionInfo.fromId(error.getCode());
                    handleError(e);
                }
                else{
                    if(result.getData() != null)
                        pref.setIsManager(result.getData().getIsManager());

                    // Saved before the main screen starts. finish removes this screen from the
                    // back stack.
                    saveLatestLogin();

                    Intent intent = new Intent("com.zalvono.DSdownload.MAIN");
                    // Launch extras, including any address, user or pass passed in, are forwarded
                    // unchanged to the main screen.
                    Bundle bun = getIntent().getExtras();

                    // pass the launch extras on to the main screen
                    if (bun != null)
                        intent.putExtras(bun);

                    startActivity(intent);

                    finish();
                }
            }
        });
        mFetchInfoTask.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, "fetchInfo: ", e);
                handleError(e);
            }
        });
        mFetchInfoTask.execute();
    }

    /**
     * Writes up to three stores. The last address and account are always saved. A history record
     * is saved only when save_ip_account is on and this was not a session-test login. Stay-login
     * data is saved only when its box is checked.
     */
    private void saveLatestLogin() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean save = preferences.getBoolean("save_ip_account", true);

        String address = mAddressEdit.getText().toString();
        String account = mAccountEdit.getText().toString();
        String password = mPasswdEdit.getText().toString();
        boolean isHttps = mIsHttpsCBox.isChecked();
        boolean isStayLogin = mStayLoginCBox.isChecked();

        // save address and account
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        settings.edit()
                .putString("address", address)
                .putString("account", account)
                .apply();

        if (save) {
            if (!mTestSession){ // logged in through a tested session: don't save the record again.
                int port = mSynoURL.getPort();
                // A negative port means the URL had none, so the default DSM port for the scheme
                // is recorded, HTTPS or HTTP.
                if (port < 0) {
                    port = isHttps ? ShareHistoryManager.SynoService.DSM.getDefaultHttpsPort() : ShareHistoryManager.SynoService.DSM.getDefaultHttpPort();
                }

                // The password goes into history only when staying logged in. Otherwise the record
                // keeps an empty string.
                String password_to_record = isStayLogin ? password : "";
                // Recorded as the DOWNLOAD service when the login response says a portal port was
                // used, and otherwise as DSM, including when no response was stored.
                ShareHistoryManager.SynoService synoService = (mLoginVo != null && mLoginVo.isPortalPort()) ? ShareHistoryManager.SynoService.DOWNLOAD : ShareHistoryManager.SynoService.DSM;
                HistoryRecord historyRecord = new HistoryRecord(mSynoURL.getOriginalHost(), account, "", port, password_to_record, isHttps, synoService);
                mShareHistoryManager.saveLoginInfo(historyRecord, isStayLogin);
            }
        }

        if (isStayLogin) {
            SharedPreferences stayLoginSettings = getSharedPreferences("stayLoginSettings", MODE_PRIVATE);

            String encodePassword;
            CipherData encodePw = KeyStoreHelper.get(this).encrypt(password);
            // If KeyStore encryption returns null, no password is stored.
            if (encodePw != null)
                encodePassword = encodePw.getEncoded();
            else
                encodePassword = "";

            stayLoginSettings.edit()
                    .putString("stayLoginAccount", account)
                    .putString("stayLoginPassword", encodePassword)
                    .putBoolean("stayLoginIsHttps", isHttps)
                    .apply();

            // The session id is kept only when the URL set in login is still available from App.
            URL host = App.getLoginDiskStationURL();
            if (host != null) {
                // Use WebAPI to get session id.
                String sessionId = WebAPI.getInstance().getSessionId(host);
                stayLoginSettings.edit().putString("stayLoginCookies", sessionId).apply();
            }
        }
    }

    /**
     * ErrorMsg maps the exception to a message. The cast assumes ERR_CERT_FINGERPRINT is returned
     * only for a CertificateFingerprintException.
     */
    private void handleError(Exception e) {
        Common.ConnectionInfo info = ErrorMsg.handleError(e);
        if (info == Common.ConnectionInfo.ERR_CERT_FINGERPRINT) {
            handleCertFingerprintError((CertificateFingerprintException) e);
        } else {
            handleError(info);
        }
    }

    /**
     * Skipped while finishing, so no dialog is opened on a closing window. hide, not dismiss,
     * keeps the dialog for the next attempt.
     */
    private void handleError(Common.ConnectionInfo e) {
        if (isFinishing())
            return;

        if (mProgressDialog != null)
            mProgressDialog.hide();

        String title = getString(R.string.str_login);
        String errorMsg = getString(e.getStringResId());

        new CustomAlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(errorMsg)
                .setPositiveButton(R.string.str_yes, null)
                .show();
    }

    /**
     * The two OTP codes open a code-entry dialog and return early. Every other code shows its
     * message. The return value is always true and the caller ignores it.
     */
    private boolean handleLoginError(Common.APIAuthError e) {
        String title;
        String message;

        if (mProgressDialog != null)
            mProgressDialog.hide();

        if (e == Common.APIAuthError.WEBAPI_AUTH_ERR_OTP_REQUIRE || e == Common.APIAuthError.WEBAPI_AUTH_ERR_OTP_INVALID) {
            title = (e == Common.APIAuthError.WEBAPI_AUTH_ERR_OTP_REQUIRE) ? getString(R.string.enter_otp_code) : getString(R.string.error_otp_incorrect);

            View view = View.inflate(LoginActivity.this, R.layout.dialog_enter_otp, null);
            final EditText otpView = (EditText) view.findViewById(R.id.otp);

            LinearLayout trustLayout = (LinearLayout) view.findViewById(R.id.trust_layout);
            if(WebAPI.getInstance().canSupportTrustDevice())
                trustLayout.setVisibility(View.VISIBLE);
            else {
                trustLayout.setVisibility(View.GONE);
                // Without trust-device support the token flag is cleared here, because the OK
                // handler will not set it.
                mLoginData.setEnableDeviceToken(false); //no trust button, don't enable it.
            }
            final CheckBox trustCheck = (CheckBox) view.findViewById(R.id.trust_check);

            new AlertDialog.Builder(LoginActivity.this)
                    .setTitle(title)
                    .setView(view)
                    .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            mLoginData.setOtpCode(otpView.getText().toString());
                            if(WebAPI.getInstance().canSupportTrustDevice())
                                mLoginData.setEnableDeviceToken(trustCheck.isChecked());

                            // Posting through the handler runs login after the click handler
                            // returns. It restarts the whole chain from fetchQueryAll, now
                            // carrying the OTP code in mLoginData.
                            mHandler.sendMessage(LoginHandler.LOGIN);
                        }
                    })
                    .setNegativeButton(getString(R.string.str_cancel), null)
                    .show();
            return true;
        } else {
            title = getString(R.string.str_login);
            message = getString(e.getResId());
        }

        new CustomAlertDialog.Builder(LoginActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.str_yes, null)
                .show();

        return true;
    }

    /**
     * Shows the new fingerprint the server sent. Accepting stores it for that hostname and
     * restarts the login so the check passes. Cancelling leaves the old fingerprint in place.
     */
    private void handleCertFingerprintError(CertificateFingerprintException e) {
        if (mProgressDialog != null)
            mProgressDialog.hide();

        final String hostname = e.getHostname();
        final String fingerprint = e.getReceivedFingerprint();

        new AlertDialog.Builder(this)
                .setTitle(R.string.error_certificate_is_replaced)
                .setMessage(getString(R.string.replace_certificate_confirm, fingerprint))
                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CertificateUtil.putFingerprint(hostname, fingerprint);

                        mHandler.sendMessage(LoginHandler.LOGIN);
                    }
                })
                .setNegativeButton(R.string.str_cancel, null)
                .show();
    }

    /**
     * Holds the activity weakly so a queued LOGIN does not keep a destroyed screen alive. Such a
     * message is simply dropped.
     */
    private static class LoginHandler extends Handler {
        public final static int LOGIN = 1;
        private WeakReference<LoginActivity> mActivity;

        public LoginHandler(LoginActivity theActivity) {
            this.mActivity = new WeakReference<>(theActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            LoginActivity theActivity = this.mActivity.get();
            if (theActivity == null)
                return;

            switch (msg.what) {
                case LOGIN: {
                    theActivity.login();
                    break;
                }
            }
        }

        /**
         * Wraps a pooled Message with only what set, for callers that have just a message type.
         */
        public void sendMessage(int type) {
            Message msg = Message.obtain();
            msg.what = type;
            sendMessage(msg);
        }
    }

    @Override
    public void onGDPRAgreed(boolean agreed, @Nullable Bundle data) {
        queryHistoryThenLogin();
    }
}
