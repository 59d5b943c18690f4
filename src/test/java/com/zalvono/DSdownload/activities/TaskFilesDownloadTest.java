/*
 * Checks choosing the files of a new BT or NZB task before it is created, on a NAS with
 * DownloadStation2. chooser ticks need_select_files, presses create, waits for the
 * TaskFilesFragment found by its tag to have a view, and then waits for its list to reach the
 * expected row count. download presses the fragment's enabled download button and waits for the
 * add-to-task toast. Each test judges the choice by the created task's total size. Every file
 * starts chosen, and a row click unticks it.
 */
package com.zalvono.DSdownload.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.fragments.TaskFilesFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J28: the files of a new BT/NZB task chosen before it is made (DownloadStation2). */
public class TaskFilesDownloadTest extends AddingTest {
    /** Creates with "select files" checked, and returns the file chooser once it lists count rows. */
    private View chooser(TaskCreateActivity add, int count) {
        ((CheckBox) add.findViewById(R.id.need_select_files)).setChecked(true);
        add.findViewById(R.id.create_btn).performClick();
        // The fragment must exist and must also have built its view before its list can be read,
        // so both conditions are polled together.
        assertTrue(host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(TaskFilesFragment.TAG) != null
                && main.getSupportFragmentManager().findFragmentByTag(TaskFilesFragment.TAG).getView() != null, 20000));
        View files = main.getSupportFragmentManager().findFragmentByTag(TaskFilesFragment.TAG).getView();
        ListView list = files.findViewById(R.id.task_list);
        assertTrue(host.waitFor(() -> list.getCount() == count, 20000));
        return files;
    }

    private void download(View files) {
        assertTrue(files.findViewById(R.id.download).isEnabled());
        files.findViewById(R.id.download).performClick();
        assertTrue(host.waitFor(() -> main.getString(R.string.str_add_to_task).equals(ShadowToast.getTextOfLatestToast()), 20000));
    }

    @Test
    public void choosesFilesOfOneList() {
        TaskCreateActivity add = openForm();
        pickFile(add, "nu.torrent", torrent("nu", 1000, 2000, 4000));
        assertTrue(host.waitFor(() -> text(add, R.id.task_url).contains("nu.torrent"), 20000));
        View files = chooser(add, 3);
        ListView list = files.findViewById(R.id.task_list);
        // Row 1 is the 2000-byte file. Unticking it leaves 1000 + 4000 = 5000 as the task's size.
        list.performItemClick(null, 1, 1);
        download(files);
        assertEquals("5000", waitForTask("nu").getSizeTotal());
    }

    @Test
    public void choosesFilesOfSeveralListsAtOnce() {
        TaskCreateActivity add = openForm();
        pickFile(add, "xi.torrent", torrent("xi", 1000, 2000));
        assertTrue(host.waitFor(() -> text(add, R.id.task_url).contains("xi.torrent"), 20000));
        pickFile(add, "omicron.torrent", torrent("omicron", 300, 400));
        assertTrue(host.waitFor(() -> text(add, R.id.task_url).contains("omicron.torrent"), 20000));
        // one header row per list, then its files (sorted by name)
        View files = chooser(add, 6);
        ListView list = files.findViewById(R.id.task_list);
        // The six rows are xi's header, its 1000 and 2000 files, then omicron's header and its 300
        // and 400 files. Row 2 unticks xi's 2000, so xi totals 1000 and omicron keeps 700.
        list.performItemClick(null, 2, 2);
        download(files);
        assertEquals("1000", waitForTask("xi").getSizeTotal());
        assertEquals("700", waitForTask("omicron").getSizeTotal());
    }

    @Test
    public void offersNoDownloadWithNothingChosen() {
        TaskCreateActivity add = openForm();
        type(add, R.id.task_url, "magnet:?xt=urn:btih:89ab&dn=pi.iso");
        View files = chooser(add, 1);
        ListView list = files.findViewById(R.id.task_list);
        // A magnet link lists one file and no header. Unticking it leaves nothing chosen, so
        // download is disabled.
        list.performItemClick(null, 0, 0);
        assertFalse(files.findViewById(R.id.download).isEnabled());
    }
}
