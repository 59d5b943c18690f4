package com.zalvono.DSdownload;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zalvono.DSdownload.activities.LoginActivity;
import com.zalvono.DSdownload.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Properties;

import host.Host;
import nas.NasServer;

/**
 * Runs the app in its stand-in host against a stand-in NAS of its own (any free ports, a fresh
 * folder tree), as the user would reach each screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected NasServer nas;
    protected Host host;

    /** Classes whose instance lives as long as the process: a fresh process starts without them. */
    private static final String[] SINGLETONS = {"net.WebAPI", "net.VerifyCertsManager", "utils.DownloadSharedPreferences",
            "models.MainModel", "models.TaskListModel", "models.TaskDetailModel", "models.TaskFilesModel",
            "models.TaskFilesMultipleModel", "models.TaskCreateModel", "models.ProfileListModel", "models.RSSListModel",
            "models.RSSItemListModel", "models.BTSearchListModel", "models.BrowserModel", "models.BookmarksModel",
            "com.zalvono.sylib.util.TrustDeviceHelper", "com.zalvono.sylib.security.KeyStoreHelper",
            "com.zalvono.sylib.history.ShareHistoryManager"};

    /** Robolectric keeps static fields from test to test; each test starts as a new process would. */
    @Before
    public void freshProcess() throws ReflectiveOperationException {
        for (String name : SINGLETONS) {
            Class<?> c = Class.forName(name.startsWith("com.") ? name : "com.zalvono.DSdownload." + name);
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                if (f.getType() == c) f.set(null, null);
                else if (f.getName().equals("sInstances")) ((Map<?, ?>) f.get(null)).clear();
            }
        }
    }

    @Before
    public void startNas() throws IOException {
        Properties settings = new Properties();
        settings.setProperty("nas.http.port", "0");
        settings.setProperty("nas.https.port", "0");
        settings.setProperty("nas.udp.port", "0");
        settings.setProperty("nas.root", tmp.newFolder("nas").getPath());
        settings.putAll(nasSettings());
        nas = NasServer.start(settings);
        System.setProperty("sylib.findhost.address", nas.host());
        System.setProperty("sylib.findhost.port", Integer.toString(nas.udpPort()));
        host = new Host();
        if (System.getenv("SHOWLOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    /** Closes the app (its screens keep listening to process-wide models), then the NAS. */
    @After
    public void stopNas() {
        for (Activity a : host.activities()) a.finish();
        host.pump(0);
        nas.stop();
    }

    /** Settings of this test's NAS beyond the defaults of stubs/nas/nas.properties. */
    protected Properties nasSettings() {
        return new Properties();
    }

    protected String nasAddress() {
        return nas.host() + ":" + nas.httpPort();
    }

    /** Starts the app from the launcher. */
    protected Activity launch() {
        return host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName()));
    }

    /** The state after the first run: wizard seen, privacy terms agreed. */
    protected void pastFirstRun() {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("firstTimeInstall", false).commit();
        host.app.getSharedPreferences("sylib_gdpr", Context.MODE_PRIVATE).edit().putBoolean("agreed", true).commit();
    }

    /** Types the address and account on the sign-in form and signs in. */
    protected void typeSignIn(LoginActivity login, String address, String account, String password) {
        ((TextView) login.findViewById(R.id.ip)).setText(address);
        ((TextView) login.findViewById(R.id.account)).setText(account);
        ((TextView) login.findViewById(R.id.passwd)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** From the launcher to the main screen, signed in to this test's NAS. */
    protected MainActivity signIn(String account, String password) {
        pastFirstRun();
        launch();
        typeSignIn(host.waitForTop(LoginActivity.class, 5000), nasAddress(), account, password);
        return host.waitForTop(MainActivity.class, 10000);
    }

    protected Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
