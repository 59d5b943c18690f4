/*
 * Tests the server picker reached from the sign-in screen's profile button: the NAS found on the
 * network and the saved logins kept by ShareHistoryManager. Saved logins are written into that
 * store before the screen opens, so the list shows them on start. Picking a row fills the sign-in
 * form; deleting one or all goes through a confirmation dialog. row finds the first entry of a
 * profile type, or -1 if there is none.
 */
package com.zalvono.DSdownload.activities;

import static com.zalvono.DSdownload.activities.SignInTest.click;
import static com.zalvono.DSdownload.activities.SignInTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvono.DSdownload.AppTest;
import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.models.ProfileModel;
import com.zalvono.sylib.history.HistoryRecord;
import com.zalvono.sylib.history.ShareHistoryManager;

import org.junit.Test;

/** The server picker: saved logins and the NAS found on the network. */
public class ProfileTest extends AppTest {
    @Test
    public void pickingTheNasFoundOnTheNetworkFillsTheForm() {
        ProfileActivity profiles = open();
        ListView list = profiles.findViewById(R.id.profile_list);
        // The network search answers asynchronously, against the UDP port AppTest points it to, so
        // the test waits for a LAN row before using it.
        assertTrue(host.waitFor(() -> row(list, Common.ProfileType.PROFILE_DS_IN_LAN) >= 0, 20000));
        shadowOf(list).populateItems();
        int nas = row(list, Common.ProfileType.PROFILE_DS_IN_LAN);
        // The row carries the name this NAS reports.
        assertEquals("StandInNAS", ((ProfileModel) list.getAdapter().getItem(nas)).getName());
        list.performItemClick(list.getChildAt(nas), nas, nas);

        LoginActivity login = host.waitForTop(LoginActivity.class, 20000);
        // Picking the found NAS fills the address field with this NAS's host and HTTP port.
        assertEquals(nasAddress(), ((TextView) login.findViewById(R.id.ip)).getText().toString());
        typeSignIn(login, ((TextView) login.findViewById(R.id.ip)).getText().toString(), "admin", "secret");
        assertNotNull(host.waitForTop(MainActivity.class, 20000));
    }

    @Test
    public void savedLoginIsDeletedOrPicked() {
        // Two saved logins, one for another host with no password and one for this NAS with its
        // password.
        history().saveLoginInfo(new HistoryRecord("nas-a.example", "anna", "", 5000, "", false,
                ShareHistoryManager.SynoService.DSM), false);
        history().saveLoginInfo(new HistoryRecord(nas.host(), "admin", "", nas.httpPort(), "secret", false,
                ShareHistoryManager.SynoService.DSM), false);
        ProfileActivity profiles = open();
        ListView list = profiles.findViewById(R.id.profile_list);
        shadowOf(list).populateItems();
        // The login saved last sits at row 1, the other at row 2.
        assertEquals(nasAddress(), ((ProfileModel) list.getAdapter().getItem(1)).getAddress());

        ((ViewGroup) list.getChildAt(2)).findViewById(R.id.options_btn).performClick();
        ViewGroup actions = (ViewGroup) shadowOf(host.app).getLatestPopupWindow().getContentView();
        // The popup's first entry is Delete; after confirming, only the admin login is left in the
        // store.
        assertEquals("Delete", ((TextView) actions.getChildAt(0)).getText().toString());
        actions.getChildAt(0).performClick();
        click(waitForDialog(host), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, history().getAllHistory().size());
        assertEquals("admin", history().getAllHistory().get(0).getAccount());

        // Row 1 still holds the admin login; picking it fills address, account and saved password,
        // with stay_login unchecked.
        list.performItemClick(list.getChildAt(1), 1, 1);
        LoginActivity login = host.waitForTop(LoginActivity.class, 20000);
        assertEquals(nasAddress(), ((TextView) login.findViewById(R.id.ip)).getText().toString());
        assertEquals("admin", ((TextView) login.findViewById(R.id.account)).getText().toString());
        assertEquals("secret", ((TextView) login.findViewById(R.id.passwd)).getText().toString());
        assertFalse(((CheckBox) login.findViewById(R.id.stay_login)).isChecked());
    }

    @Test
    public void allSavedLoginsAreDeleted() {
        history().saveLoginInfo(new HistoryRecord("nas-a.example", "anna", "", 5000, "", false,
                ShareHistoryManager.SynoService.DSM), false);
        ProfileActivity profiles = open();
        // Delete all, once confirmed, empties the store and leaves no history row in the list.
        shadowOf(profiles).clickMenuItem(R.id.delete_all);
        click(waitForDialog(host), DialogInterface.BUTTON_POSITIVE);
        assertTrue(history().getAllHistory().isEmpty());
        ListView list = profiles.findViewById(R.id.profile_list);
        assertEquals(-1, row(list, Common.ProfileType.PROFILE_HISTORY));
    }

    private ProfileActivity open() {
        // With the first run marked as done, launching goes straight to the sign-in screen.
        pastFirstRun();
        launch();
        host.waitForTop(LoginActivity.class, 20000).findViewById(R.id.profile_btn).performClick();
        return host.waitForTop(ProfileActivity.class, 20000);
    }

    private ShareHistoryManager history() {
        // The store the app reads, opened under the same name.
        return ShareHistoryManager.getInstance(host.app, "com.zalvono.dsdownload");
    }

    /**
     * Scans the adapter's items, not the laid-out rows, so it works without populateItems.
     */
    private static int row(ListView list, Common.ProfileType type) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ProfileModel) list.getAdapter().getItem(i)).getType() == type) {
                return i;
            }
        }
        return -1;
    }
}
