/*
 * Drives the app through staying signed in, a one-time code with a trusted device, the main
 * screen's drawer, signing out from settings, and a session ended on the NAS side. Each test
 * reaches the main screen through the form or signIn. It then checks the app's screens and, with
 * nasCall, what the NAS answers for the session the app holds. The name rule lets nasSettings
 * switch NAS features off for drawerLeavesOut tests.
 */
package com.zalvono.DSdownload.activities;

import static com.zalvono.DSdownload.activities.SignInTest.click;
import static com.zalvono.DSdownload.activities.SignInTest.clickPreference;
import static com.zalvono.DSdownload.activities.SignInTest.dialogText;
import static com.zalvono.DSdownload.activities.SignInTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvono.DSdownload.App;
import com.zalvono.DSdownload.AppTest;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.items.DrawerItem;
import com.zalvono.DSdownload.net.WebAPI;
import com.zalvono.sylib.util.TrustDeviceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Staying signed in, one-time codes, the main screen's drawer and logging out. */
public class SessionTest extends AppTest {
    /**
     * JUnit fills this with the running test's method name, which nasSettings reads to choose
     * per-test NAS properties.
     */
    @Rule
    public TestName name = new TestName();

    @Override
    protected Properties nasSettings() {
        // Other tests get an empty Properties; only drawerLeavesOut tests set nas.emule and
        // nas.btsearch to false, and that test then expects ED2K and Search missing from the
        // drawer.
        Properties settings = new Properties();
        if (name.getMethodName().startsWith("drawerLeavesOut")) {
            settings.setProperty("nas.emule", "false");
            settings.setProperty("nas.btsearch", "false");
        }
        return settings;
    }

    @Test
    public void aSecondStartSignsInWithTheKeptSession() throws IOException {
        LoginActivity login = form();
        // Stay signed in is ticked before submitting, so the relaunch below must reach
        // MainActivity without the form.
        login.findViewById(R.id.stay_login_layout).performClick();
        typeSignIn(login, nasAddress(), "admin", "secret");
        host.waitForTop(MainActivity.class, 20000);
        String session = sessionId();
        leave();

        // After the relaunch the app must hold the same session id, and the NAS must still accept
        // it from outside the app.
        launch();
        assertNotNull(host.waitForTop(MainActivity.class, 20000));
        assertEquals(session, sessionId());
        assertTrue(nasCall("SYNO.DownloadStation.Info", "getinfo", session).contains("\"success\":true"));
    }

    @Test
    public void oneTimeCodeAndTrustedDevice() {
        typeSignIn(form(), nasAddress(), "otpuser", "secret");
        Dialog otp = waitForDialog(host);
        assertEquals("Enter verification code", ((TextView) otp.findViewById(R.id.alertTitle)).getText().toString());
        ((EditText) otp.findViewById(R.id.otp)).setText("123456");
        ((CheckBox) otp.findViewById(R.id.trust_check)).setChecked(true);
        click(otp, DialogInterface.BUTTON_POSITIVE);
        assertNotNull(host.waitForTop(MainActivity.class, 20000));
        // The trusted device is recorded per NAS host and account; the second sign-in, without
        // stay signed in, reaches MainActivity with no code dialog handled by the test.
        assertNotNull(TrustDeviceHelper.getInstance(host.app).getDeviceId(nas.host(), "otpuser"));
        leave();

        launch();
        typeSignIn(host.waitForTop(LoginActivity.class, 20000), nasAddress(), "otpuser", "secret");
        assertNotNull(host.waitForTop(MainActivity.class, 20000));
    }

    @Test
    public void emptyOneTimeCodeIsAskedAgain() {
        typeSignIn(form(), nasAddress(), "otpuser", "secret");
        Dialog otp = waitForDialog(host);
        click(otp, DialogInterface.BUTTON_POSITIVE);
        // The code field is left empty. This waits until the latest dialog is neither the first
        // code dialog nor a progress dialog; its result is not asserted, and waitForDialog below
        // does the check.
        host.waitFor(() -> latestDialog() != otp && !(latestDialog() instanceof android.app.ProgressDialog), 20000);
        Dialog again = waitForDialog(host);
        assertNotSame(otp, again);
        assertEquals("Enter verification code", ((TextView) again.findViewById(R.id.alertTitle)).getText().toString());
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void drawerShowsTheSectionsOfTheNas() {
        MainActivity main = signIn("admin", "secret");
        ListView drawer = main.findViewById(R.id.navigation_drawer);
        // The count is polled because the drawer's rows are not all there at once; 6 is the
        // account row plus five sections.
        assertTrue(host.waitFor(() -> drawer.getAdapter().getCount() == 6, 20000));
        assertEquals("[admin, Tasks, ED2K, Search, Browser, RSS]", titles(drawer.getAdapter()).toString());
        // Position 5 is RSS in the titles just asserted; the action bar title is read after
        // host.pump(0).
        drawer.performItemClick(drawer.getChildAt(5), 5, 5);
        host.pump(0);
        assertEquals("RSS", main.getSupportActionBar().getTitle().toString());

        // A new instance of the screen (a turned device) shows the same section.
        main.recreate();
        host.pump(0);
        // recreate yields a new instance, found as host.top(); its drawer must again hold 6 rows
        // with row 5 checked.
        MainActivity again = (MainActivity) host.top();
        assertNotSame(main, again);
        assertEquals("RSS", again.getSupportActionBar().getTitle().toString());
        assertNotNull(again.findViewById(R.id.rss_list));
        ListView rows = again.findViewById(R.id.navigation_drawer);
        assertTrue(host.waitFor(() -> rows.getAdapter().getCount() == 6, 20000));
        assertEquals(5, rows.getCheckedItemPosition());
    }

    @Test
    public void drawerLeavesOutWhatTheNasLacks() {
        MainActivity main = signIn("admin", "secret");
        // No wait on a count here: the drawer is read once after host.pump(2000) and must hold
        // four rows.
        host.pump(2000);
        ListView drawer = main.findViewById(R.id.navigation_drawer);
        assertEquals("[admin, Tasks, Browser, RSS]", titles(drawer.getAdapter()).toString());
    }

    @Test
    public void logoutFromSettingsEndsTheSession() throws IOException {
        LoginActivity login = form();
        login.findViewById(R.id.stay_login_layout).performClick();
        typeSignIn(login, nasAddress(), "admin", "secret");
        MainActivity main = host.waitForTop(MainActivity.class, 20000);
        String session = sessionId();
        ListView drawer = main.findViewById(R.id.navigation_drawer);
        // Row 0 is the account row, titled admin; clicking it opens SettingsActivity.
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        SettingsActivity settings = host.waitForTop(SettingsActivity.class, 20000);
        clickPreference(settings, "login_info_logout");
        Dialog confirm = waitForDialog(host);
        assertEquals("Sign out now?", dialogText(confirm));
        click(confirm, DialogInterface.BUTTON_POSITIVE);

        assertNotNull(host.waitForTop(LoginActivity.class, 20000));
        // nasCall wraps IOException, so it can run inside this lambda; after the old session is
        // refused, the pump and check make sure the app stays on the form.
        assertTrue(host.waitFor(() -> nasCall("SYNO.DownloadStation.Info", "getinfo", session).contains("106"), 20000));
        host.pump(1000);
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void sessionEndedOnTheNasLogsOut() throws IOException {
        signIn("admin", "secret");
        // The session is ended through auth.cgi from outside the app, which must then show Session
        // expired.
        nasCall("SYNO.API.Auth", "logout", sessionId());
        Dialog error = waitForDialog(host);
        assertEquals("Session expired", dialogText(error));
        click(error, DialogInterface.BUTTON_POSITIVE);
        assertNotNull(host.waitForTop(LoginActivity.class, 20000));
    }

    private LoginActivity form() {
        pastFirstRun();
        launch();
        return host.waitForTop(LoginActivity.class, 20000);
    }

    /** Leaves the app from the main screen: back twice. */
    private void leave() {
        host.back();
        host.back();
        assertTrue(host.waitFor(() -> host.top() == null, 20000));
    }

    private static String sessionId() {
        return WebAPI.getInstance().getSessionId(App.getLoginDiskStationURL());
    }

    /** A call to the NAS from outside the app, with the given session. */
    private String nasCall(String api, String method, String session) {
        String path = api.equals("SYNO.API.Auth") ? "auth.cgi" : "DownloadStation/info.cgi";
        try (InputStream in = new URL("http://" + nasAddress() + "/webapi/" + path + "?api=" + api + "&version=1&method="
                + method + "&_sid=" + session).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Rethrown unchecked so callers need no throws clause; any I/O failure fails the test.
            throw new AssertionError(e);
        }
    }

    /**
     * Each adapter item must be a DrawerItem or the cast fails; titles keep adapter order.
     */
    private static List<String> titles(ListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((DrawerItem) adapter.getItem(i)).getTitle());
        }
        return titles;
    }
}
