/*
 * Runs the settings tests on a large-screen configuration, where the tablet SettingsActivity lists
 * headers and shows each header's preferences in a fragment. openSettings reaches the screen
 * through the drawer's account row, and tapRow picks a header. fragmentList then finds the
 * preference list of the newest fragment, waiting until it has rows. Values changed on screen are
 * read back from the NAS with SettingsTest.nasCall.
 */
package com.zalvono.DSdownload.activities;

import static com.zalvono.DSdownload.activities.SettingsTest.keys;
import static com.zalvono.DSdownload.activities.SettingsTest.nasCall;
import static com.zalvono.DSdownload.activities.SettingsTest.row;
import static com.zalvono.DSdownload.activities.SettingsTest.tap;
import static com.zalvono.DSdownload.activities.SettingsTest.tapRow;
import static com.zalvono.DSdownload.activities.SettingsTest.type;
import static com.zalvono.DSdownload.activities.SignInTest.click;
import static com.zalvono.DSdownload.activities.SignInTest.dialogText;
import static com.zalvono.DSdownload.activities.SignInTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.zalvono.DSdownload.AppTest;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.activities.tablet.SettingsActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Large-screen settings: headers for the account, the NAS's download settings and the about screen. */
@Config(qualifiers = "large")
public class SettingsTabletTest extends AppTest {
    @Test
    public void headersShowTheAccountAndVersionAndLogOut() {
        SettingsActivity settings = openSettings();
        ListView headers = settings.findViewById(android.R.id.list);
        assertEquals("[Login info, Download service, About]", titles(settings, headers).toString());

        // Header 2 is About and header 0 is Login info; each tap is followed by fragmentList,
        // which reads the newest fragment.
        tapRow(headers, 2);
        assertEquals("1.0-001", row(fragmentList(settings), "version").getSummary().toString());
        tapRow(headers, 0);
        ListView info = fragmentList(settings);
        assertEquals(nasAddress(), row(info, "ds_address").getSummary().toString());
        assertEquals("admin", row(info, "account").getSummary().toString());

        tap(info, "login_info_logout");
        Dialog confirm = waitForDialog(host);
        assertEquals("Sign out now?", dialogText(confirm));
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        assertNotNull(host.waitForTop(LoginActivity.class, 20000));
    }

    @Test
    public void downloadSettingsAreReadFromAndWrittenToTheNas() throws JSONException {
        SettingsActivity settings = openSettings();
        tapRow(settings.findViewById(android.R.id.list), 1);
        ListView list = fragmentList(settings);
        // The first summary is awaited before any change, so the edits below start from values
        // read off the NAS.
        assertTrue(host.waitFor(() -> "/downloads".equals(String.valueOf(row(list, "default_destination").getSummary())), 20000));

        // One row sets two NAS fields: 40 must come back as both http_max_download and
        // ftp_max_download.
        type(host, list, "ftp_http_max_download", "40");
        assertTrue(host.waitFor(() -> "40".equals(String.valueOf(row(list, "ftp_http_max_download").getSummary())), 20000));
        tap(list, "emule_enabled");
        // Waits for the row to be enabled again; its checked state is asserted only after the NAS
        // config has been read.
        assertTrue(host.waitFor(() -> row(list, "emule_enabled").isEnabled(), 20000));
        tap(list, "default_destination");
        Dialog browser = waitForDialog(host);
        ListView folders = browser.findViewById(R.id.folder_list);
        assertTrue(host.waitFor(() -> folders.getAdapter().getCount() == 2, 20000));
        // Of the two browser entries, row 1 is chosen: the summary becomes /video while the NAS
        // stores video without the leading slash.
        tapRow(folders, 1);
        click(browser, DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.waitFor(() -> "/video".equals(String.valueOf(row(list, "default_destination").getSummary())), 20000));

        // Empty params leave a trailing & on the URL, after the session.
        JSONObject config = nasCall(nasAddress(), "info", "getconfig", "");
        assertEquals(40, config.getInt("http_max_download"));
        assertEquals(40, config.getInt("ftp_max_download"));
        assertEquals("video", config.getString("default_destination"));
        assertTrue(nasCall(nasAddress(), "schedule", "getconfig", "").getBoolean("emule_enabled"));
        assertTrue(((CheckBoxPreference) row(list, "emule_enabled")).isChecked());
    }

    private SettingsActivity openSettings() {
        ListView drawer = signIn("admin", "secret").findViewById(R.id.navigation_drawer);
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        return host.waitForTop(SettingsActivity.class, 20000);
    }

    /** The preference list of the fragment a header shows. */
    private ListView fragmentList(SettingsActivity settings) {
        // Pumps first so the header tap's fragment has been added. The last entry of getFragments
        // is taken as the shown one, and its list is returned only once it holds at least one key.
        host.pump(0);
        List<Fragment> shown = settings.getFragmentManager().getFragments();
        Fragment fragment = shown.get(shown.size() - 1);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        assertTrue(host.waitFor(() -> !keys(list).isEmpty(), 20000));
        return list;
    }

    private static List<String> titles(SettingsActivity settings, ListView headers) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < headers.getAdapter().getCount(); i++) {
            // Header titles may be resource ids, so getTitle needs the activity's Resources to
            // resolve them.
            titles.add(((PreferenceActivity.Header) headers.getAdapter().getItem(i)).getTitle(settings.getResources()).toString());
        }
        return titles;
    }
}
