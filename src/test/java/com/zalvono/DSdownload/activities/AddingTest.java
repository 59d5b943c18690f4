package com.zalvono.DSdownload.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvono.DSdownload.AppTest;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.models.FolderModel;
import com.zalvono.DSdownload.models.TaskListModel;
import com.zalvono.DSdownload.models.TaskModel;

import org.robolectric.fakes.BaseCursor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** Helpers of the add-task tests: the form reached from the task list, a file picked on the device. */
public abstract class AddingTest extends AppTest {
    protected MainActivity main;

    /**
     * Closes the app's screens, as leaving the app would: views left alive keep listening to the
     * app's shared models in the next test.
     */
    /** Signs in and opens the add form from the task list's add action. */
    protected TaskCreateActivity openForm() {
        main = signIn("admin", "secret");
        shadowOf(main).clickMenuItem(R.id.add_task);
        TaskCreateActivity add = host.waitForTop(TaskCreateActivity.class, 20000);
        assertNotNull(add);
        // the form keeps "select files" as last left (in a process-wide store): start without it
        ((CheckBox) add.findViewById(R.id.need_select_files)).setChecked(false);
        return add;
    }

    protected void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Answers the app's file picker as the device would, with a document of that name (none: null). */
    protected void pickFile(TaskCreateActivity add, String name, byte[] bytes) {
        add.findViewById(R.id.upload_file).performClick();
        host.pump(0);
        Intent picker = host.unresolved().remove(0);
        assertTrue(Intent.ACTION_OPEN_DOCUMENT.equals(picker.getAction()) || Intent.ACTION_GET_CONTENT.equals(picker.getAction()));
        Uri uri = Uri.parse("content://com.example.documents/document/" + System.nanoTime());
        shadowOf(add.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        shadowOf(add.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return name != null; }
            @Override public int getColumnIndex(String column) { return MediaStore.MediaColumns.DISPLAY_NAME.equals(column) ? 0 : -1; }
            @Override public String getString(int column) { return name; }
            @Override public void close() {}
        });
        host.deliverResult(add, picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** A .torrent of the given name holding files f0.bin, f1.bin ... of the given sizes. */
    protected static byte[] torrent(String name, long... sizes) {
        StringBuilder b = new StringBuilder("d4:infod5:filesl");
        for (int i = 0; i < sizes.length; i++) b.append("d6:lengthi").append(sizes[i]).append("e4:pathl6:f").append(i).append(".binee");
        b.append("e4:name").append(name.length()).append(':').append(name).append("ee");
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Opens the folder browser from the form's destination row, once it lists the shares. */
    protected Dialog browse(TaskCreateActivity add) {
        add.findViewById(R.id.path).performClick();
        host.pump(0);
        Dialog browser = latestDialog();
        ListView list = browser.findViewById(R.id.folder_list);
        assertTrue(host.waitFor(() -> list.getCount() >= 2, 20000));
        return browser;
    }

    /** Taps the row of that name, once it is listed. */
    protected void tap(Dialog browser, String name) {
        ListView list = browser.findViewById(R.id.folder_list);
        int[] at = {-1};
        assertTrue(name, host.waitFor(() -> {
            for (int i = 0; i < list.getCount(); i++) if (name.equals(((FolderModel) list.getItemAtPosition(i)).getName())) at[0] = i;
            return at[0] >= 0;
        }, 20000));
        list.performItemClick(null, at[0], at[0]);
        host.pump(0);
    }

    /** Picks the given share as the destination. */
    protected void choose(TaskCreateActivity add, String share) {
        Dialog browser = browse(add);
        tap(browser, share);
        ((AlertDialog) browser).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(0);
    }

    /** The task of that title in the app's task list, once it shows there. */
    protected TaskModel waitForTask(String title) {
        TaskModel[] found = new TaskModel[1];
        host.waitFor(() -> {
            for (TaskModel t : TaskListModel.getInstance().getTasks()) if (title.equals(t.getTitle())) found[0] = t;
            return found[0] != null;
        }, 20000);
        assertNotNull("task " + title, found[0]);
        return found[0];
    }
}
