/*
 * Drives the app from a cold start through the test host: plain launch, the first-run wizard with
 * its consent dialog, text and files shared in by intents, a server link that signs in, and
 * leaving with two presses of back. Each test starts the app with launch() or host.launch and then
 * polls host.waitForTop, with a 20-second limit, until the expected activity is on top. It then
 * checks that activity's views or the preferences it saved. clickText is a helper the wizard test
 * uses to press a button known only by its label.
 */
package com.zalvono.DSdownload.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.widget.TextView;

import com.zalvono.DSdownload.AppTest;
import com.zalvono.DSdownload.R;
import com.zalvono.sylib.gdpr.GDPRHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** Start-up: launch, first run, links and files shared to the app, exit. */
public class StartTest extends AppTest {
    @Test
    public void launchShowsTheSignInForm() {
        pastFirstRun();
        // launch() hands back the splash screen, and the sign-in form only comes after it, so the
        // test waits for LoginActivity instead of checking it at once.
        assertTrue(launch() instanceof SplashActivity);
        LoginActivity login = host.waitForTop(LoginActivity.class, 20000);
        assertNotNull(login);
        assertTrue(login.findViewById(R.id.btn_login).isShown());
    }

    @Test
    public void firstRunShowsTheWizardAndAsksForConsent() {
        // Without pastFirstRun the app acts as a fresh install, so the wizard comes up rather than
        // the sign-in form.
        launch();
        WizardActivity wizard = host.waitForTop(WizardActivity.class, 20000);
        assertNotNull(wizard);
        // The consent prompt is the newest dialog. Pressing its positive button and pumping the
        // loop once must record agreement through GDPRHelper.
        AlertDialog consent = (AlertDialog) latestDialog();
        assertTrue(consent.isShowing());
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump(0);
        assertTrue(GDPRHelper.isGDPRAgreed(host.app));

        ViewPager pager = wizard.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        // Moving through pages 1 to 4 leaves the pager on its last page. With 5 pages the
        // indicator then shows four like marks with the differing mark last.
        for (int page = 1; page < 5; page++) {
            pager.setCurrentItem(page);
            host.pump(0);
        }
        assertEquals("\u25CB \u25CB \u25CB \u25CB \u25CF", ((TextView) wizard.findViewById(R.id.indicator)).getText().toString());
        pager.setCurrentItem(0);
        host.pump(0);
        // On page 0, clicking the first link's text fires a view intent. Nothing in the test
        // environment handles it, so it lands in host.unresolved().
        clickText(pager, wizard.getString(R.string.wizard_link_1));
        host.pump(0);
        assertEquals(Intent.ACTION_VIEW, host.unresolved().get(0).getAction());

        // The Start button is found by its label anywhere in the window. Finishing the wizard must
        // store firstTimeInstall as false, and the read below defaults to true so a missing key
        // fails.
        clickText(wizard.getWindow().getDecorView(), "Start");
        LoginActivity login = host.waitForTop(LoginActivity.class, 20000);
        assertNotNull(login);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("firstTimeInstall", true));
    }

    @Test
    public void sharedLinkOpensTheAddTaskFormWhenSignedIn() {
        signIn("admin", "secret");
        String magnet = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=linux.iso";
        // Shared as styled text, as some apps share it.
        host.launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, new SpannableString(magnet))
                .setPackage(host.app.getPackageName()));
        // The form must show the shared link as plain text in task_url, equal character for
        // character to the original.
        TaskCreateActivity create = host.waitForTop(TaskCreateActivity.class, 20000);
        assertNotNull(create);
        assertEquals(magnet, ((TextView) create.findViewById(R.id.task_url)).getText().toString());
    }

    @Test
    public void sharedFileOpensTheAddTaskForm() {
        Uri file = Uri.parse("content://com.example.files/document/42");
        // The content URI is given bytes through the shadow content resolver before anything
        // launches, so the app can open the shared stream.
        shadowOf(host.app.getContentResolver()).registerInputStream(file,
                new ByteArrayInputStream("d8:announce0:e".getBytes(StandardCharsets.US_ASCII)));
        pastFirstRun();
        launch();
        // Sign-in is typed here with nasAddress(), so MainActivity is on top when the file is
        // shared.
        typeSignIn(host.waitForTop(LoginActivity.class, 20000), nasAddress(), "admin", "secret");
        host.waitForTop(MainActivity.class, 20000);

        host.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(file, "application/x-bittorrent")
                .setPackage(host.app.getPackageName()));
        TaskCreateActivity create = host.waitForTop(TaskCreateActivity.class, 20000);
        assertNotNull(create);
        String url = ((TextView) create.findViewById(R.id.task_url)).getText().toString();
        assertTrue(url, url.startsWith("file://") && url.endsWith("/download.torrent"));
    }

    @Test
    public void serverLinkSignsInWithoutTyping() {
        pastFirstRun();
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("synodownload://admin:secret@" + nasAddress()))
                .setPackage(host.app.getPackageName()));
        assertNotNull(host.waitForTop(MainActivity.class, 20000));
        assertEquals("http://" + nasAddress(), host.app.getSharedPreferences("settings", 0).getString("loginUrl", ""));
    }

    @Test
    public void backTwiceLeavesTheApp() {
        MainActivity main = signIn("admin", "secret");
        // The first back only shows the leave toast and keeps MainActivity on top. The second back
        // ends it, so top() becomes null and the activity is destroyed.
        host.back();
        assertEquals(main.getString(R.string.check_to_leave_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() == main);
        host.back();
        assertTrue(host.waitFor(() -> host.top() == null, 20000));
        assertTrue(main.isDestroyed());
    }

    /**
     * Walks the view tree depth first and clicks every TextView whose text matches, so a label
     * found twice is clicked twice. contentEquals also compares spanned text, and views that are
     * neither TextView nor ViewGroup are skipped.
     */
    static void clickText(android.view.View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            root.performClick();
        } else if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                clickText(group.getChildAt(i), text);
            }
        }
    }
}
