/*
 * Receives an incoming link, shared text or content file, turns it into a download address and
 * optional login details, and forwards them to the next screen. onCreate builds the forwarding
 * intent first, and checkLoginFromIntent fills its extras. If a session to the logged-in server
 * already exists, the intent is started at once. Otherwise an AsyncThreadWork migrates the saved
 * stay-login password, waits for the splash delay, and then in its completion listener picks the
 * wizard, what's new or the plain forward. mWork is the one piece of state shared with onDestroy,
 * which cancels it.
 */
package com.zalvono.DSdownload.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.zalvono.DSdownload.App;
import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.net.WebAPI;
import com.zalvono.DSdownload.utils.FileUtils;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.sylib.security.KeyStoreHelper;
import com.zalvono.sylib.security.data.CipherData;
import com.zalvono.sylib.ui3.app.AbsSplashActivity;
import com.zalvono.sylib.ui3.help.HelpActivity;
import com.zalvono.sylib.ui3.help.HelpPreferences;

import java.net.MalformedURLException;
import java.net.URL;

public class SplashActivity extends FragmentActivity {

    /**
     * Milliseconds passed to Thread.sleep, so the splash stays up for about one second after the
     * migration.
     */
    private static final int SPLASH_DISPLAY_LENGTH = 1000;
    /**
     * Stays null when onCreate forwards at once; onDestroy checks for null before cancelling.
     */
    private AbsSplashActivity.AsyncThreadWork<Void, Void, Object> mWork = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getBackgroundLayoutId());
        // Every exit path starts this one intent, so its extras must be filled before any branch
        // runs.
        final Intent intent = new Intent(getEmptyGuardActivityName());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        checkLoginFromIntent(intent);
        // When a link came in and a session id exists for the logged-in server, the splash delay,
        // the migration and the wizard are skipped, and the "redirect" extra is added.
        if(intent.getStringExtra("uri") != null){
            URL url = App.getLoginDiskStationURL();
            if(url != null && !TextUtils.isEmpty(WebAPI.getInstance().getSessionId(url)) && !WebAPI.getInstance().isEmpty()){
                intent.putExtra("redirect", "com.zalvono.DSdownload.MAIN");
                startActivity(intent);
                finish();
                return;
            }
        }


        mWork = new AbsSplashActivity.AsyncThreadWork<Void, Void, Object>() {

            @Override
            protected Object doThreadWork() throws Exception {
                // The class-level lock lets only one splash instance migrate at a time, so a
                // second instance reads the version number the first one already raised.
                synchronized (SplashActivity.class) {
                    migrateStayLoginPrefs();
                }
                // Wait a moment to show company logo
                Thread.sleep(SPLASH_DISPLAY_LENGTH);
                return null;
            }
        };
        mWork.setOnCompleteListener(new AbsSplashActivity.AsyncThreadWork.OnCompleteListener<Object>() {

            @Override
            public void onComplete(Object result) {
                SplashActivity activity = SplashActivity.this;

                // Storing the build's version here makes isNewVersion false below, so a user who
                // gets the wizard is not also shown what's new.
                if (needShowWizard()) {
                    HelpPreferences.setReleaseVersion(activity, HelpPreferences.getReleaseVersionInBuild(activity));
                }

                boolean isNewVersion = isSupportWhatsNew() &&
                        !HelpPreferences.getReleaseVersion(activity).equals(HelpPreferences.getReleaseVersionInBuild(activity));

                if (needShowWizard()) {
                    // show wizard
                    startActivity(intent);
                } else if (isNewVersion){
                    // show what's new
                    Intent intentWhatsNew = getWhatsNewIntent();
                    intentWhatsNew.putExtra("nextActivityIntent", intent);
                    String currentVersion = HelpPreferences.getReleaseVersionInBuild(activity);
                    startActivity(intentWhatsNew);
                    // The version is stored after the help screen starts, so what's new shows once
                    // per build version.
                    HelpPreferences.setReleaseVersion(activity, currentVersion);
                } else {
                    // go to the main page
                    startActivity(intent);
                }
                SplashActivity.this.finish();
            }

        });
        mWork.execute();

    }

    /**
     * Raises the stored scheme version one step at a time up to Common.STAY_LOGIN_CURRENT_VERSION,
     * writing each new number after its step. A stored 0 runs case 0; versions with no case only
     * have their number raised. A stored version at or above the target skips the loop.
     */
    private void migrateStayLoginPrefs() {
        final String STAY_LOGIN_SETTINGS_FILE = "stayLoginSettings";
        final String KEY_ENCRYPT_VERSION = "stayLoginVersion";
        final String KEY_PASSWORD = "stayLoginPassword";
        SharedPreferences settings = getSharedPreferences(STAY_LOGIN_SETTINGS_FILE, MODE_PRIVATE);
        int curVer = settings.getInt(KEY_ENCRYPT_VERSION, 0);
        final int updateVer = Common.STAY_LOGIN_CURRENT_VERSION;
        while (curVer < updateVer) {
            // do migration to the next version
            switch (curVer) {
                case 0:
                    // encrypt password
                    String orgPwd = settings.getString(KEY_PASSWORD, "");
                    if (! TextUtils.isEmpty(orgPwd)) {
                        CipherData cipherData = KeyStoreHelper.get(SplashActivity.this).encrypt(orgPwd);
                        // If encryption yields nothing, the plain password is removed and the
                        // version still becomes 1, so this step is never retried.
                        if (cipherData != null) {
                            String encAndEncodedPwd = cipherData.getEncoded();
                            settings.edit().putString(KEY_PASSWORD, encAndEncodedPwd).apply();
                        } else {
                            settings.edit().remove(KEY_PASSWORD).apply();
                        }
                    }
                    break;
                default:
                    break;
            }
            settings.edit().putInt(KEY_ENCRYPT_VERSION, ++curVer).apply();
        }
    }

    /**
     * Any exception yields null, including a null result from the copy, because calling toString
     * on null throws inside the try; the caller treats null as failure.
     */
    private String copyContentFile(final Uri uri, final String record) {
        String ret = null;
        try {
            ret = Uri.decode(FileUtils.copyContentFile(this, uri, record).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Fills the given intent from this activity's launch intent, reading its data URI or, failing
     * that, EXTRA_TEXT parsed as a URI. Login extras are added only for the two custom schemes.
     * Returns false when there is no input or no host.
     */
    private boolean checkLoginFromIntent(Intent intent) {
        String uri;
        String address = null;
        String user = null;
        String pass = null;

        if (getIntent() == null) {
            return false;
        }

        Uri data = getIntent().getData();

        if (data == null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle == null) {
                return false;
            }
            if (bundle.containsKey(Intent.EXTRA_TEXT)) {
                data = Uri.parse(bundle.getCharSequence(Intent.EXTRA_TEXT).toString());
            }
            else{
                return false;
            }
        }
        if (Utils.isLocalFileContentUrl(data.toString())) {
            uri = copyContentFile(data, getIntent().getType());
            if (TextUtils.isEmpty(uri)) {
                return false;
            }
        }
        else {
            uri = Uri.decode(data.toString());
            if (!uri.startsWith("magnet:")) {
                try {
                    new URL(uri);
                } catch (MalformedURLException e) {
                    //fix hts://http%3a%2f%2fxxx.xxx.xxx%2ffile.torrent
                    if(uri.contains("http://")){
                        uri = uri.substring(uri.lastIndexOf("http://"));
                    } else if(uri.contains("https://")){
                        uri = uri.substring(uri.lastIndexOf("https://"));
                    }
                }
            }
        }

        // The uri extra is set before the host check, so a link with no host still reaches the
        // next screen.
        intent.putExtra("uri", uri);

        String host = data.getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        }

        String scheme = data.getScheme();
        if (scheme.equalsIgnoreCase("synodownload") ||
                scheme.equalsIgnoreCase("synodownloads")) {

            boolean useHTTPS = checkLoginForHttps(scheme);

            // Uri.getPort returns -1 when no port is given; the default port then follows the
            // scheme, for example host:ADMIN_HTTPS_PORT for the secure scheme.
            int port = data.getPort();
            if (port > 0) {
                address = host + ":" + port;
            } else {
                address = host + ":" + (useHTTPS ? Common.ADMIN_HTTPS_PORT : Common.ADMIN_HTTP_PORT);
            }

            String userAndPass = data.getUserInfo();
            if (!TextUtils.isEmpty(userAndPass)) {
                // The limit of 2 splits only at the first colon, so "u:p:w" gives user "u" and
                // password "p:w"; user info with no colon leaves pass null.
                String[] split = userAndPass.split(":", 2);
                user = split[0];
                if (split.length > 1) {
                    pass = split[1];
                }
            }

            intent.putExtra("address", address);
            intent.putExtra("user", user);
            intent.putExtra("pass", pass);
            intent.putExtra("useHTTPS", useHTTPS);
        }

        return true;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The splash layout is inflated again so that resources for the new configuration apply.
        setContentView(getBackgroundLayoutId());
    }

    @Override
    public void onDestroy() {
        // Cancels the work if the activity is destroyed before the work is done.
        if (mWork != null && ! mWork.isCancelled())
            mWork.cancel(true);
        super.onDestroy();
    }

    private boolean checkLoginForHttps(final String scheme) {
        return scheme.equalsIgnoreCase("synodownloads");
    }

    protected Intent getWhatsNewIntent() {
        Intent i = new Intent(SplashActivity.this, HelpActivity.class);
        i.putExtra("type", "WhatsNew");
        i.putExtra("appName", "DSdownload");
        return i;
    }

    /**
     * This always returns false, so the what's new branch is reached only through a subclass that
     * overrides it.
     */
    protected boolean isSupportWhatsNew() { return false; }

    protected boolean needShowWizard() { return Common.needShowWizard(this); }

    private int getBackgroundLayoutId() { return R.layout.activity_splash; }
    private String getEmptyGuardActivityName() { return "com.zalvono.DSdownload.EMPTY"; }

}
