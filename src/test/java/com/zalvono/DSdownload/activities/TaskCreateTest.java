/*
 * Exercises the add-task form against a NAS offering the DownloadStation2 calls: several URLs with
 * an account, an ed2k link from the eMule list, a torrent picked on the device, and the cases the
 * form refuses. Forms come from openForm or, for the eMule list, openEmuleForm, and fields are
 * filled with type and pickFile. Success means the form closes back to main and waitForTask finds
 * the new task. Refusals go through assertDialog, which compares the shown dialog's message with a
 * string resource.
 */
package com.zalvono.DSdownload.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvono.DSdownload.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** J25 and J26 on a NAS with the DownloadStation2 APIs. */
public class TaskCreateTest extends AddingTest {
    @Test
    public void addsSeveralUrlsWithAnAccountIntoTheDefaultFolder() {
        TaskCreateActivity add = openForm();
        ((CheckBox) add.findViewById(R.id.need_auth)).setChecked(true);
        type(add, R.id.username, "joe");
        type(add, R.id.passwd, "pw");
        type(add, R.id.task_url, "http://example.com/pub/alpha.iso\nmagnet:?xt=urn:btih:0123&dn=beta.iso");
        add.findViewById(R.id.create_btn).performClick();
        assertTrue(host.waitFor(() -> host.top() == main, 20000));
        // No folder is chosen, so both tasks get the NAS's default destination, here downloads.
        assertEquals("downloads", waitForTask("alpha.iso").getDownloadDest());
        assertEquals("downloads", waitForTask("beta.iso").getDownloadDest());
    }

    /** Signs in and opens the add form from the eMule list's add action. */
    private TaskCreateActivity openEmuleForm() {
        main = signIn("admin", "secret");
        ListView drawer = main.findViewById(R.id.navigation_drawer);
        // Drawer rows appear only after sign-in, so the test waits for more than five before
        // clicking position 2. The 200 ms pump lets that list settle before its add action is
        // clicked.
        assertTrue(host.waitFor(() -> drawer.getCount() > 5, 20000));
        drawer.performItemClick(null, 2, 2);
        host.pump(200);
        shadowOf(main).clickMenuItem(R.id.add_task);
        TaskCreateActivity add = host.waitForTop(TaskCreateActivity.class, 20000);
        assertNotNull(add);
        return add;
    }

    @Test
    public void addsAnEd2kLinkFromTheEmuleList() {
        TaskCreateActivity add = openEmuleForm();
        type(add, R.id.task_url, "ed2k://|file|gamma.avi|734003200|0123456789ABCDEF0123456789ABCDEF|/");
        add.findViewById(R.id.create_btn).performClick();
        assertTrue(host.waitFor(() -> host.top() == main, 20000));
        assertEquals("gamma.avi", waitForTask("gamma.avi").getTitle());
    }

    @Test
    public void uploadsATorrentPickedOnTheDevice() {
        TaskCreateActivity add = openForm();
        // The torrent carries files of 1000 and 2000 bytes, so the created task's total size is
        // their sum, 3000.
        pickFile(add, "delta.torrent", torrent("delta", 1000, 2000));
        // Reading a picked file is asynchronous, and the file's name shows in task_url only once
        // it has been read.
        assertTrue(host.waitFor(() -> text(add, R.id.task_url).trim().endsWith("delta.torrent"), 20000));
        add.findViewById(R.id.create_btn).performClick();
        assertTrue(host.waitFor(() -> host.top() == main, 20000));
        assertEquals("3000", waitForTask("delta").getSizeTotal());
    }

    @Test
    public void refusesAUrlWithABadScheme() {
        TaskCreateActivity add = openForm();
        // gopher is not an accepted scheme, so the form shows the invalid-URL dialog and stays on
        // top.
        type(add, R.id.task_url, "gopher://example.com/x");
        add.findViewById(R.id.create_btn).performClick();
        assertDialog(R.string.str_invalid_download_urls);
        assertEquals(add, host.top());
    }

    @Test
    public void offersNoCreateWithoutAUrl() {
        TaskCreateActivity add = openForm();
        // Spaces and a newline count as no URL, so the create button stays disabled.
        type(add, R.id.task_url, " \n ");
        assertFalse(add.findViewById(R.id.create_btn).isEnabled());
    }

    @Test
    public void refusesALinkOtherThanEd2kForEmule() {
        TaskCreateActivity add = openEmuleForm();
        // The eMule form takes only ed2k links, so an http link draws the ed2k message.
        type(add, R.id.task_url, "http://example.com/x.iso");
        add.findViewById(R.id.create_btn).performClick();
        assertDialog(R.string.str_invalid_download_ed2k_link);
    }

    @Test
    public void refusesUrlsMixedWithALocalFile() {
        TaskCreateActivity add = openForm();
        pickFile(add, "epsilon.torrent", torrent("epsilon", 10));
        assertTrue(host.waitFor(() -> text(add, R.id.task_url).contains("epsilon.torrent"), 20000));
        // A URL appended after a picked file makes a mix of local and remote sources, which the
        // form refuses.
        type(add, R.id.task_url, text(add, R.id.task_url) + "\nhttp://example.com/x.iso");
        add.findViewById(R.id.create_btn).performClick();
        assertDialog(R.string.str_invalid_mixed_urls);
    }

    @Test
    public void refusesAFileThatIsNeitherTorrentNorNzb() {
        TaskCreateActivity add = openForm();
        // A .txt file is refused with a toast, and task_url stays empty.
        pickFile(add, "notes.txt", "hello".getBytes(StandardCharsets.UTF_8));
        assertTrue(host.waitFor(() -> add.getString(R.string.str_error_invalid_file_format_description)
                .equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals("", text(add, R.id.task_url).trim());
    }

    @Test
    public void refusesAFileWithoutAName() {
        TaskCreateActivity add = openForm();
        // A null name leaves the picked file without a name, which has its own toast.
        pickFile(add, null, torrent("zeta", 10));
        assertTrue(host.waitFor(() -> add.getString(R.string.str_error_cannot_get_filename_description)
                .equals(ShadowToast.getTextOfLatestToast()), 20000));
    }

    private void assertDialog(int message) {
        // Waits up to 20 s for the newest dialog to show, then reads its R.id.message view. The
        // text must equal the resource exactly.
        assertTrue(host.waitFor(() -> latestDialog() != null && latestDialog().isShowing(), 20000));
        TextView text = latestDialog().findViewById(R.id.message);
        assertEquals(host.app.getString(message), text.getText().toString());
    }
}
