/*
 * Picks the destination folder of a new task in the NAS folder browser and creates a folder there.
 * createFolder goes into the share downloads, opens the new-folder form, types the name and
 * presses OK, then returns the still-open browser so a test can pick the new folder. Rejected
 * names are checked through the message of the latest dialog.
 */
package com.zalvono.DSdownload.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.zalvono.DSdownload.R;

import org.junit.Test;

import java.nio.file.Files;

/** J27: the destination folder of a new task, picked on the NAS, and a folder created there. */
public class FolderTest extends AddingTest {
    /** From the share "downloads" to the new-folder form, with the name typed and OK pressed. */
    private Dialog createFolder(TaskCreateActivity add, String name) {
        // browse returns only after at least two shares are listed, so tapping downloads finds its
        // row.
        Dialog browser = browse(add);
        tap(browser, "downloads");
        browser.findViewById(R.id.create_path).performClick();
        host.pump(0);
        Dialog create = latestDialog();
        ((TextView) create.findViewById(R.id.create_folder)).setText(name);
        ((AlertDialog) create).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // No pump after OK: callers either wait for the folder on disk or pump before reading a
        // message.
        return browser;
    }

    @Test
    public void createsAFolderOnTheNasAndPicksIt() {
        TaskCreateActivity add = openForm();
        Dialog browser = createFolder(add, "mu");
        // The folder appears on the NAS asynchronously; this waits up to 20 seconds for the
        // directory under the NAS root.
        assertTrue(host.waitFor(() -> Files.isDirectory(nas.root().resolve("downloads/mu")), 20000));
        tap(browser, "mu");
        ((AlertDialog) browser).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(0);
        assertFalse(browser.isShowing());
        // The chosen path is shown rooted at the share, with a leading slash.
        assertEquals("/downloads/mu", text(add, R.id.path));
    }

    @Test
    public void refusesAnEmptyFolderName() {
        // A name of spaces only is refused as empty.
        createFolder(openForm(), "  ");
        assertMessage(R.string.str_error_empty_name);
    }

    @Test
    public void refusesAReservedFolderName() {
        createFolder(openForm(), "@eaDir");
        assertMessage(R.string.str_error_reserved_name);
        // Besides the message, nothing of that name is created under the share.
        assertFalse(Files.exists(nas.root().resolve("downloads/@eaDir")));
    }

    /**
     * Pumps first so the error dialog is shown, then compares its message with the app's string
     * for that resource.
     */
    private void assertMessage(int message) {
        host.pump(0);
        TextView text = latestDialog().findViewById(R.id.message);
        assertEquals(host.app.getString(message), text.getText().toString());
    }
}
