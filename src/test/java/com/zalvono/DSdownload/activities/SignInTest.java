/*
 * Tests the sign-in form over HTTP and HTTPS, a stored certificate fingerprint that no longer
 * matches, an unparsable address and a wrong password, plus the login settings and help screens.
 * It also holds dialog and preference helpers that the session and settings tests import.
 * waitForDialog finds the newest non-progress dialog, dialogText reads its message, and click
 * presses a button and drains the main looper. findPreference and clickPreference locate and tap a
 * row by key.
 */
package com.zalvono.DSdownload.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvono.DSdownload.App;
import com.zalvono.DSdownload.AppTest;
import com.zalvono.DSdownload.R;
import com.zalvono.sylib.syhttp3.util.CertificateUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

/** The sign-in form: HTTP, HTTPS, a changed certificate, mistakes, its settings and about screens. */
public class SignInTest extends AppTest {
    @Test
    public void signInReachesTheMainScreen() {
        assertNotNull(signIn("admin", "secret"));
        assertEquals("http://" + nasAddress(), App.getLoginDiskStationURL().toString());
    }

    @Test
    public void turningTheScreenWhileSigningInLeavesNoProgressShown() {
        pastFirstRun();
        launch();
        LoginActivity login = host.waitForTop(LoginActivity.class, 5000);
        typeSignIn(login, nasAddress(), "admin", "secret");
        // The progress dialog shows right after submitting. A configuration change is then
        // delivered to the same activity, and once MainActivity is on top, no shown progress
        // dialog may still be showing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        login.onConfigurationChanged(login.getResources().getConfiguration());
        assertNotNull(host.waitForTop(MainActivity.class, 20000));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void signInOverHttps() {
        LoginActivity login = httpsForm();
        typeSignIn(login, nas.host() + ":" + nas.httpsPort(), "admin", "secret");
        assertNotNull(host.waitForTop(MainActivity.class, 20000));
        assertEquals("https://" + nas.host() + ":" + nas.httpsPort(), App.getLoginDiskStationURL().toString());
        // A successful HTTPS sign-in leaves a fingerprint stored for the host.
        assertNotNull(CertificateUtil.getFingerprint(nas.host()));
    }

    @Test
    public void changedCertificateIsShownAndAcceptedOnRequest() {
        LoginActivity login = httpsForm();
        // With a different fingerprint stored, the dialog must show the new one and not the stored
        // one; accepting it stores the fingerprint that the message showed.
        CertificateUtil.putFingerprint(nas.host(), "00:11:22:33");
        typeSignIn(login, nas.host() + ":" + nas.httpsPort(), "admin", "secret");
        Dialog dialog = waitForDialog(host);
        String message = dialogText(dialog);
        assertTrue(message, message.startsWith("Certificate changed (") && !message.contains("00:11:22:33"));

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertNotNull(host.waitForTop(MainActivity.class, 20000));
        assertTrue(message.contains(CertificateUtil.getFingerprint(nas.host())));
    }

    @Test
    public void unparsableAddressIsRefused() {
        pastFirstRun();
        launch();
        typeSignIn(host.waitForTop(LoginActivity.class, 20000), "my nas", "admin", "secret");
        // No waitForDialog here: after one pump, the latest dialog must already say Invalid
        // address.
        host.pump(0);
        assertEquals("Invalid address", dialogText(latestDialog()));
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void wrongPasswordIsReported() {
        pastFirstRun();
        launch();
        typeSignIn(host.waitForTop(LoginActivity.class, 20000), nasAddress(), "admin", "wrong");
        assertEquals("Wrong account or password", dialogText(waitForDialog(host)));
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void loginSettingsHideStaySignedIn() {
        pastFirstRun();
        launch();
        LoginActivity login = host.waitForTop(LoginActivity.class, 20000);
        assertEquals(View.VISIBLE, login.findViewById(R.id.stay_login_layout).getVisibility());
        login.findViewById(R.id.login_setting).performClick();
        LoginSettingsActivity settings = host.waitForTop(LoginSettingsActivity.class, 20000);
        assertEquals("Login settings", settings.getToolBar().getTitle().toString());
        // Clicking save_ip_account leaves it unchecked. Back then returns to the same
        // LoginActivity, which hides stay signed in, and the stored value is false even though
        // true is passed as the default.
        CheckBoxPreference save = (CheckBoxPreference) clickPreference(settings, "save_ip_account");
        assertFalse(save.isChecked());
        host.back();
        assertTrue(host.waitForTop(LoginActivity.class, 20000) == login);
        assertEquals(View.GONE, login.findViewById(R.id.stay_login_layout).getVisibility());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("save_ip_account", true));
    }

    @Test
    public void helpShowsTheAboutScreen() {
        pastFirstRun();
        launch();
        host.waitForTop(LoginActivity.class, 20000).findViewById(R.id.login_help).performClick();
        SettingsActivity about = host.waitForTop(SettingsActivity.class, 20000);
        assertEquals("About", about.getTitle().toString());
        Preference version = findPreference(about, "version");
        assertEquals("1.0-001", version.getSummary().toString());
    }

    private LoginActivity httpsForm() {
        pastFirstRun();
        launch();
        LoginActivity login = host.waitForTop(LoginActivity.class, 20000);
        login.findViewById(R.id.https_layout).performClick();
        // Tapping the HTTPS row ticks its checkbox.
        assertTrue(((CheckBox) login.findViewById(R.id.is_https_chkbox)).isChecked());
        return login;
    }

    /** Waits for a dialog other than the progress one to show, and returns it. */
    static Dialog waitForDialog(Host host) {
        // Progress dialogs are skipped, so the latest dialog must be showing and of another type;
        // it is fetched again after the wait.
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 20000));
        return ShadowDialog.getLatestDialog();
    }

    /** The message of an app dialog (its own layout or the platform's). */
    static String dialogText(Dialog dialog) {
        // Falls back to the platform's android.R.id.message when the app's R.id.message is absent
        // or empty; if neither exists, getText throws.
        TextView message = dialog.findViewById(R.id.message);
        if (message == null || message.getText().length() == 0) {
            message = dialog.findViewById(android.R.id.message);
        }
        return message.getText().toString();
    }

    static void click(Dialog dialog, int which) {
        // Support-library and platform AlertDialogs share no type, hence the two casts; any other
        // Dialog fails the second cast.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        // Runs the main looper's queued tasks, so the button's work has happened when click
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The preference of a settings screen's list, as shown. */
    static Preference findPreference(Activity activity, String key) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Non-Preference items are skipped; a missing key fails with AssertionError.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return (Preference) item;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Taps the row of a preference on a settings screen. */
    static Preference clickPreference(Activity activity, String key) {
        Preference preference = findPreference(activity, key);
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                // Clicks each row holding that same Preference object, using the laid-out child
                // view at that position.
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
            }
        }
        return preference;
    }
}
