package com.zalvono.DSdownload.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.adapters.TaskDetail;
import com.zalvono.DSdownload.models.TaskFileModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** J22 a task's details, J23 the files of a BT task. */
public class TaskDetailTest extends TaskScreenTest {
    @Test
    public void detailsFollowTheTransfer() throws Exception {
        String id = addTask("http://joe:pw@files.example/d.bin");
        openTaskList("d.bin");
        waitForStatus(id, "downloading");
        openDetail("d.bin");
        assertTrue(waitUntil(() -> detailValue(R.string.str_progress) != null));
        String progress = detailValue(R.string.str_progress);
        assertTrue(waitUntil(() -> !progress.equals(detailValue(R.string.str_progress))));
        assertEquals("d.bin", detailValue(R.string.str_download_file_name));
        assertEquals("downloads", detailValue(R.string.str_destination_folder));
        assertEquals("http://joe:****@files.example/d.bin", detailValue(R.string.str_url));
        // An http task uploads nothing: the upload speed comes first, the download speed after it.
        assertTrue(waitUntil(() -> {
            String speed = detailValue(R.string.str_download_list_ul_dlspeed);
            return speed != null && speed.startsWith("0.00 KB/s / ") && !speed.endsWith(" 0.00 KB/s");
        }));
        host.back();
        assertTrue(waitUntil(() -> detail() == null && row("d.bin") != null));
    }

    @Test
    public void aTaskRemovedElsewhereLeavesItsDetails() throws Exception {
        String id = addTask("http://files.example/d.bin");
        openTaskList("d.bin");
        openDetail("d.bin");
        op("delete", id, "force_complete", "false");
        assertTrue(waitUntil(() -> latestDialog() != null && latestDialog().isShowing()));
        answer(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitUntil(() -> detail() == null && row("d.bin") == null));
    }

    /** The value of the detail row with the title, or null. */
    private String detailValue(int title) {
        ListView list = (ListView) main.findViewById(R.id.task_detail_list);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            TaskDetail d = (TaskDetail) list.getAdapter().getItem(i);
            if (main.getString(title).equals(d.getName())) return d.getValue();
        }
        return null;
    }

    @Test
    public void chooseTheFilesOfATorrent() throws Exception {
        String id = openFiles();
        edit();
        toolbar(R.id.toolbar_edit).getMenu().performIdentifierAction(R.id.sort, 0);
        host.pump(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // by size
        host.pump(0);
        assertEquals(List.of("pack/b.txt", "pack/c.txt", "pack/a.txt"), files());
        selectAll(false);
        tapFile(2);
        tapFile(0);
        assertTrue(filesView().findViewById(R.id.download).isEnabled());
        filesView().findViewById(R.id.download).performClick();
        assertTrue(waitUntil(() -> wanted(id).equals("true;true;false;")
                && toolbar(R.id.toolbar_normal).getVisibility() == View.VISIBLE));
    }

    @Test
    public void choosingNoFileLeavesDownloadOff() throws Exception {
        String id = openFiles();
        edit();
        assertTrue(filesView().findViewById(R.id.download).isEnabled());
        selectAll(false);
        assertFalse(filesView().findViewById(R.id.download).isEnabled());
        tapFile(1);
        tapFile(1);
        assertFalse(filesView().findViewById(R.id.download).isEnabled());
        assertEquals("true;true;true;", wanted(id));
    }

    /** Uploads a torrent of three files, opens its details and their files row. */
    private String openFiles() throws Exception {
        byte[] torrent = ("d8:announce21:http://tracker.test/a4:infod5:filesl" + file("a.txt", 300 << 20)
                + file("b.txt", 1000) + file("c.txt", 200 << 20) + "e4:name4:pack12:piece lengthi262144eee")
                .getBytes(StandardCharsets.UTF_8);
        assertTrue(api("DownloadStation/task.cgi", torrent, "SYNO.DownloadStation.Task", "create").get("success").getAsBoolean());
        String id = "dbid_1";
        openTaskList("pack");
        openDetail("pack");
        ListView list = (ListView) main.findViewById(R.id.task_detail_list);
        assertTrue(waitUntil(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((TaskDetail) list.getAdapter().getItem(i)).getType() == Common.TasKDetailType.TASK_DETAIL_FILES) {
                    list.getAdapter().getView(i, null, list).findViewById(R.id.click_layout).performClick();
                    return true;
                }
            }
            return false;
        }));
        assertTrue(waitUntil(() -> filesView() != null && files().size() == 3));
        assertEquals(List.of("pack/a.txt", "pack/b.txt", "pack/c.txt"), files());
        return id;
    }

    private static String file(String name, long length) {
        return "d6:lengthi" + length + "e4:pathl" + name.length() + ":" + name + "ee";
    }

    private View filesView() {
        TaskFilesFragment f = (TaskFilesFragment) main.getSupportFragmentManager().findFragmentByTag(TaskFilesFragment.TAG);
        return f == null ? null : f.getView();
    }

    private Toolbar toolbar(int id) {
        return (Toolbar) filesView().findViewById(id);
    }

    private ListView fileList() {
        return (ListView) filesView().findViewById(R.id.task_list);
    }

    private List<String> files() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < fileList().getAdapter().getCount(); i++) names.add(((TaskFileModel) fileList().getAdapter().getItem(i)).getName());
        return names;
    }

    private void edit() {
        toolbar(R.id.toolbar_normal).getMenu().performIdentifierAction(R.id.edit, 0);
        host.pump(0);
        assertEquals(View.VISIBLE, toolbar(R.id.toolbar_edit).getVisibility());
    }

    /** Chooses "select all" or "deselect all" in the edit toolbar's spinner. */
    private void selectAll(boolean all) {
        Toolbar bar = toolbar(R.id.toolbar_edit);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof Spinner) ((Spinner) bar.getChildAt(i)).setSelection(all ? 0 : 1);
        }
        host.pump(0);
    }

    private void tapFile(int position) {
        fileList().performItemClick(null, position, position);
        host.pump(0);
    }

    /** The wanted flags of the task's files on the NAS, in the torrent's order. */
    private String wanted(String id) {
        StringBuilder s = new StringBuilder();
        try {
            for (JsonElement f : api("entry.cgi", "SYNO.DownloadStation2.Task.BT.File", "list", "task_id", id)
                    .getAsJsonObject("data").getAsJsonArray("items")) {
                s.append(f.getAsJsonObject().get("wanted").getAsBoolean()).append(';');
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return s.toString();
    }
}
