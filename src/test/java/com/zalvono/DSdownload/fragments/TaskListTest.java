package com.zalvono.DSdownload.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zalvono.DSdownload.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** J14 the list following the NAS, J15 its filters, J19 the bulk actions. */
public class TaskListTest extends TaskScreenTest {
    private String dl, paused, fin, err, seed;

    /** A downloading, a paused, a finished, a failed and a seeding task. */
    private void fiveTasks() throws Exception {
        dl = addTask("http://files.example/dl.bin");
        paused = addTask("http://files.example/paused.bin");
        fin = addTask("http://files.example/fin.bin");
        err = addTask("http://files.example/broken.bin");
        seed = addTask("magnet:?xt=urn:btih:5eed&dn=seed&xl=1000");
        op("pause", paused);
        waitForStatus(fin, "downloading");
        op("delete", fin, "force_complete", "true");
        waitForStatus(err, "error");
        waitForStatus(seed, "seeding");
        openTaskList("dl.bin", "paused.bin", "fin.bin", "broken.bin", "seed");
    }

    @Test
    public void listFollowsTheTransfer() throws Exception {
        String id = addTask("http://files.example/big.iso");
        openTaskList("big.iso");
        waitForStatus(id, "downloading");
        assertTrue(waitUntil(() -> text(waitForRow("big.iso"), R.id.status_text).startsWith("DL: ")));
        String percent = text(row("big.iso"), R.id.download_percent), rate = shown(R.id.total_download_rate);
        assertTrue(waitUntil(() -> !percent.equals(text(row("big.iso"), R.id.download_percent))));
        assertTrue(waitUntil(() -> !rate.equals(shown(R.id.total_download_rate))));
        assertTrue(shown(R.id.total_tasks).startsWith("1 tasks"));
    }

    @Test
    public void filtersShowTheirTasksAndAreRemembered() throws Exception {
        fiveTasks();
        assertFilter(R.id.show_download, "dl.bin;");
        assertFilter(R.id.show_finished, "fin.bin;seed;");
        assertFilter(R.id.show_active, "dl.bin;seed;");
        assertFilter(R.id.show_inactive, "broken.bin;fin.bin;paused.bin;");
        assertFilter(R.id.show_all, "broken.bin;dl.bin;fin.bin;paused.bin;seed;");
        assertFilter(R.id.show_stopped, "paused.bin;");
        assertEquals("1 tasks (Stopped)", shown(R.id.total_tasks));
        assertEquals("STOPPED", host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("task_filter_type", null));
        assertTrue(menu().findItem(R.id.show_stopped).isChecked());
    }

    private void assertFilter(int item, String titles) {
        chooseMenu(item);
        assertTrue(titles + " / " + sortedRows(), waitUntil(() -> titles.equals(sortedRows())));
    }

    @Test
    public void bulkActionsChangeTheListedTasks() throws Exception {
        fiveTasks();
        bulk(2); // pause all
        waitForStatus(dl, "paused");
        waitForStatus(seed, "paused");
        assertEquals("finished", status(fin));
        bulk(1); // resume all
        waitForStatus(dl, "downloading");
        waitForStatus(paused, "downloading");
        assertTrue(waitUntil(() -> sortedRows().equals("broken.bin;dl.bin;fin.bin;paused.bin;seed;")));
        bulk(0); // clean up finished
        assertTrue(waitUntil(() -> status(fin) == null));
        assertNotNull(status(dl));
        bulk(4); // remove all
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitUntil(() -> status(dl) == null && status(seed) == null && status(err) == null));
    }

    @Test
    public void removingErrorsTakesOnlyFailedTasksAndAsksFirst() throws Exception {
        fiveTasks();
        bulk(3); // remove errors
        answer(DialogInterface.BUTTON_NEGATIVE);
        host.pump(1500);
        assertEquals("error", status(err));
        bulk(3);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitUntil(() -> status(err) == null));
        assertEquals("paused", status(paused));
        assertNotNull(status(dl));
    }

    @Test
    public void bulkActionsTakeOnlyTheTasksShown() throws Exception {
        fiveTasks();
        assertFilter(R.id.show_download, "dl.bin;");
        bulk(0); // pause all
        waitForStatus(dl, "paused");
        host.pump(1500);
        assertEquals("seeding", status(seed));
    }

    private void bulk(int item) {
        chooseMenu(R.id.options);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(item);
        host.pump(0);
    }

}
