/*
 * Tests the phone settings: the signed-in account and version, and the server settings page, whose
 * speed limits, schedules and download folders are read from and written to the NAS. Tests change
 * values on the NAS from outside, open the page and wait for summaries to match. They then edit
 * rows through dialogs or the folder browser and read the NAS config back. The static helpers work
 * on any preference ListView and are also imported by SettingsTabletTest.
 */
package com.zalvono.DSdownload.activities;

import static com.zalvono.DSdownload.activities.SignInTest.click;
import static com.zalvono.DSdownload.activities.SignInTest.dialogText;
import static com.zalvono.DSdownload.activities.SignInTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;

import com.zalvono.DSdownload.App;
import com.zalvono.DSdownload.AppTest;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.net.WebAPI;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import host.Host;

/** Phone settings: the account and version, and the NAS's download settings read from and written to it. */
public class SettingsTest extends AppTest {
    /**
     * Read by nasSettings to switch eMule off only for tests whose name starts with emuleOff.
     */
    @Rule
    public TestName name = new TestName();

    @Override
    protected Properties nasSettings() {
        Properties settings = new Properties();
        // Every test starts with video as the NAS's default folder, shown on screen as /video.
        settings.setProperty("nas.default.destination", "video");
        if (name.getMethodName().startsWith("emuleOff")) {
            settings.setProperty("nas.emule", "false");
        }
        return settings;
    }

    @Test
    public void settingsShowTheSignedInAccountAndVersion() {
        SettingsActivity settings = openSettings("admin", "secret");
        assertEquals("Settings", settings.getToolBar().getTitle().toString());
        ListView list = list(settings);
        assertEquals(nasAddress(), row(list, "ds_address").getSummary().toString());
        assertEquals("admin", row(list, "account").getSummary().toString());
        assertEquals("1.0-001", row(list, "version").getSummary().toString());
    }

    @Test
    public void speedLimitsAndSchedulesAreReadFromAndWrittenToTheNas() throws JSONException {
        SettingsActivity settings = openSettings("admin", "secret");
        // These values are set before the server settings page opens, so its summaries must come
        // from the NAS: nzb 50 and eMule on.
        nasCall(nasAddress(), "info", "setserverconfig", "nzb_max_download=50");
        nasCall(nasAddress(), "schedule", "setconfig", "emule_enabled=yes");
        ListView list = serverSettings(settings);
        waitForSummary(list, "nzb_max_download", "50");
        assertTrue(host.waitFor(() -> ((CheckBoxPreference) row(list, "emule_enabled")).isChecked(), 20000));

        type(host, list, "bt_max_download", "120");
        waitForSummary(list, "bt_max_download", "120");
        // One row for two protocols: 300 must appear as both http_max_download and
        // ftp_max_download.
        type(host, list, "ftp_http_max_download", "300");
        waitForSummary(list, "ftp_http_max_download", "300");
        tap(list, "enabled");
        assertTrue(host.waitFor(() -> row(list, "enabled").isEnabled(), 20000));

        JSONObject config = nasCall(nasAddress(), "info", "getconfig", "");
        assertEquals(120, config.getInt("bt_max_download"));
        assertEquals(300, config.getInt("http_max_download"));
        assertEquals(300, config.getInt("ftp_max_download"));
        assertTrue(nasCall(nasAddress(), "schedule", "getconfig", "").getBoolean("enabled"));
        assertTrue(((CheckBoxPreference) row(list, "enabled")).isChecked());
    }

    @Test
    public void defaultFolderIsCreatedAndChosenInTheFolderBrowser() throws JSONException {
        ListView list = serverSettings(openSettings("admin", "secret"));
        waitForSummary(list, "default_destination", "/video");
        tap(list, "default_destination");
        Dialog browser = waitForDialog(host);
        ListView folders = browser.findViewById(R.id.folder_list);
        assertTrue(host.waitFor(() -> folders.getAdapter().getCount() == 2, 20000));
        // Tapping row 0 of the two entries leaves one entry. After films is created the list holds
        // two, and the folder exists as downloads/films under the NAS's root.
        tapRow(folders, 0);
        assertTrue(host.waitFor(() -> folders.getAdapter().getCount() == 1, 20000));

        browser.findViewById(R.id.create_path).performClick();
        Dialog create = waitForDialog(host);
        ((EditText) create.findViewById(R.id.create_folder)).setText("films");
        click(create, DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.waitFor(() -> folders.getAdapter().getCount() == 2, 20000));
        assertTrue(Files.isDirectory(nas.root().resolve("downloads/films")));
        tapRow(folders, 1);
        // This wait's result is not asserted; the confirmed choice is checked through the summary
        // and the NAS config.
        host.waitFor(() -> folders.getAdapter().getCount() == 1, 20000);
        click(browser, DialogInterface.BUTTON_POSITIVE);

        // The summary has a leading slash, /downloads/films, while the NAS stores downloads/films.
        waitForSummary(list, "default_destination", "/downloads/films");
        assertEquals("downloads/films", nasCall(nasAddress(), "info", "getconfig", "").getString("default_destination"));
    }

    @Test
    public void guestSeesAndChangesOnlyTheDownloadFolders() throws JSONException {
        ListView list = serverSettings(openSettings("guest", "guest"));
        waitForSummary(list, "default_destination", "/video");
        // A guest's page holds exactly these three keys, in this order.
        assertEquals("[download, default_destination, emule_default_destination]", keys(list).toString());

        tap(list, "emule_default_destination");
        Dialog browser = waitForDialog(host);
        ListView folders = browser.findViewById(R.id.folder_list);
        assertTrue(host.waitFor(() -> folders.getAdapter().getCount() == 2, 20000));
        tapRow(folders, 0);
        click(browser, DialogInterface.BUTTON_POSITIVE);
        waitForSummary(list, "emule_default_destination", "/downloads");
        // The emule_default_destination row is stored in the NAS field emule_destination.
        assertEquals("downloads", nasCall(nasAddress(), "info", "getconfig", "").getString("emule_destination"));
    }

    @Test
    public void emuleOffHidesItsSettings() {
        ListView list = serverSettings(openSettings("admin", "secret"));
        waitForSummary(list, "default_destination", "/video");
        List<String> keys = keys(list);
        // keys.toString() is the failure message, so a failing run shows every key that was
        // listed.
        assertFalse(keys.toString(), keys.contains("emule") || keys.contains("emule_default_destination"));
        assertTrue(keys.contains("bt_max_upload"));
    }

    @Test
    public void emptySpeedLimitIsSentAsZero() throws JSONException {
        SettingsActivity settings = openSettings("admin", "secret");
        nasCall(nasAddress(), "info", "setserverconfig", "bt_max_upload=80");
        ListView list = serverSettings(settings);
        waitForSummary(list, "bt_max_upload", "80");
        // An emptied field must be stored as 0: the summary reads 0 and the NAS returns 0 for
        // bt_max_upload.
        type(host, list, "bt_max_upload", "");
        waitForSummary(list, "bt_max_upload", "0");
        assertEquals(0, nasCall(nasAddress(), "info", "getconfig", "").getInt("bt_max_upload"));
    }

    @Test
    public void folderBrowserRefusesAShareAndAnEmptyFolderName() throws JSONException {
        ListView list = serverSettings(openSettings("admin", "secret"));
        waitForSummary(list, "default_destination", "/video");
        tap(list, "default_destination");
        // Reopened from its saved state, as on a turned device, the folder browser works the same.
        Dialog opened = waitForDialog(host);
        // Saves the row's view state while the browser is open, dismisses the browser and restores
        // the state, which must bring up a new browser dialog.
        Bundle state = new Bundle();
        row(list, "default_destination").saveHierarchyState(state);
        opened.dismiss();
        row(list, "default_destination").restoreHierarchyState(state);
        Dialog browser = waitForDialog(host);
        assertNotSame(opened, browser);
        ListView folders = browser.findViewById(R.id.folder_list);
        assertTrue(host.waitFor(() -> folders.getAdapter().getCount() == 2, 20000));
        // Confirming at the browser's top level is refused with No write permission, and the
        // browser stays open.
        click(browser, DialogInterface.BUTTON_POSITIVE);
        Dialog refused = waitForDialog(host);
        assertEquals("No write permission", dialogText(refused));
        click(refused, DialogInterface.BUTTON_POSITIVE);
        assertTrue(browser.isShowing());

        tapRow(folders, 0);
        assertTrue(host.waitFor(() -> folders.getAdapter().getCount() == 1, 20000));
        browser.findViewById(R.id.create_path).performClick();
        Dialog create = waitForDialog(host);
        // Confirming the create dialog with no name shows Name is empty and leaves it open; the
        // NAS's default folder is still video.
        click(create, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Name is empty", dialogText(waitForDialog(host)));
        assertTrue(create.isShowing());
        assertEquals("video", nasCall(nasAddress(), "info", "getconfig", "").getString("default_destination"));
    }

    /** From the main screen's drawer account row to the settings. */
    private SettingsActivity openSettings(String account, String password) {
        ListView drawer = signIn(account, password).findViewById(R.id.navigation_drawer);
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        return host.waitForTop(SettingsActivity.class, 20000);
    }

    /**
     * The list is looked up again after the pump, so the one returned shows the server page,
     * confirmed by its download key.
     */
    private ListView serverSettings(SettingsActivity settings) {
        tap(list(settings), "server_settings");
        host.pump(0);
        ListView list = list(settings);
        assertTrue(keys(list).contains("download"));
        return list;
    }

    private static ListView list(android.app.Activity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /** The keys of the preferences a list shows. */
    static List<String> keys(ListView list) {
        // Every adapter item is cast to Preference; the list is rebuilt on each call, so it
        // includes rows added since the last call.
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            keys.add(((Preference) list.getAdapter().getItem(i)).getKey());
        }
        return keys;
    }

    static Preference row(ListView list, String key) {
        // Finds the position by key on every call, so it still holds after the adapter's rows
        // change.
        return (Preference) list.getAdapter().getItem(keys(list).indexOf(key));
    }

    /** Taps the row of a preference. */
    static void tap(ListView list, String key) {
        int i = keys(list).indexOf(key);
        assertTrue(key, i >= 0);
        tapRow(list, i);
    }

    static void tapRow(ListView list, int i) {
        // getView(i, null, list) builds a fresh row view rather than using getChildAt, so the
        // click does not depend on which rows are laid out.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
    }

    /** Types a value into a speed limit's dialog and confirms it. */
    static void type(Host host, ListView list, String key, String text) {
        tap(list, key);
        Dialog dialog = waitForDialog(host);
        ((EditText) dialog.findViewById(R.id.edit)).setText(text);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    void waitForSummary(ListView list, String key, String summary) {
        // The summary can be null until values arrive, so it is checked before toString; the key
        // is the failure message.
        assertTrue(key, host.waitFor(() -> row(list, key).getSummary() != null
                && summary.equals(row(list, key).getSummary().toString()), 20000));
    }

    /** A call of the NAS's download settings from outside the app, with the app's session; its data. */
    static JSONObject nasCall(String address, String cgi, String method, String params) throws JSONException {
        // info maps to SYNO.DownloadStation.Info version 2, anything else to
        // SYNO.DownloadStation.Schedule version 1, with the app's own session. For example
        // ("schedule", "setconfig", "emule_enabled=yes") opens
        // .../DownloadStation/schedule.cgi?api=SYNO.DownloadStation.Schedule&version=1&method=setconfig&_sid=<sid>&emule_enabled=yes.
        String api = cgi.equals("info") ? "SYNO.DownloadStation.Info" : "SYNO.DownloadStation.Schedule";
        String sid = WebAPI.getInstance().getSessionId(App.getLoginDiskStationURL());
        try (InputStream in = new URL("http://" + address + "/webapi/DownloadStation/" + cgi + ".cgi?api=" + api
                + "&version=" + (cgi.equals("info") ? 2 : 1) + "&method=" + method + "&_sid=" + sid + "&" + params).openStream()) {
            JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // A reply without success true fails with the whole reply as message; optJSONObject
            // returns null when the reply has no data object.
            assertTrue(reply.toString(), reply.getBoolean("success"));
            return reply.optJSONObject("data");
        } catch (IOException e) {
            // Rethrown unchecked so any I/O failure fails the test without a throws clause.
            throw new AssertionError(e);
        }
    }
}
