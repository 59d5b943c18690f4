package com.zalvono.DSdownload.fragments;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvono.DSdownload.AppTest;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.activities.MainActivity;
import com.zalvono.DSdownload.models.FolderModel;
import com.zalvono.DSdownload.models.TaskModel;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

/**
 * The task screens against a NAS holding tasks made through its web API, as another client of the
 * NAS would make them, and checked on the NAS the same way.
 */
public abstract class TaskScreenTest extends AppTest {
    protected static final long WAIT = 20000;
    private String sid;
    protected MainActivity main;

    /** Signs in and waits until the task list shows every given title. */
    protected void openTaskList(String... titles) {
        main = signIn("admin", "secret");
        assertNotNull(main);
        for (String t : titles) waitForRow(t);
    }

    // ---- the NAS's web API ----

    protected JsonObject api(String path, String api, String method, String... kv) throws IOException {
        return api(path, null, api, method, kv);
    }

    protected JsonObject api(String path, byte[] file, String api, String method, String... kv) throws IOException {
        return JsonParser.parseString(new String(call(path, file, api, method, kv), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** One call (version 1) and its raw reply; with a file, sent as multipart with the file under the part "file". */
    protected byte[] call(String path, byte[] file, String api, String method, String... kv) throws IOException {
        if (sid == null && !api.equals("SYNO.API.Auth")) {
            sid = api("auth.cgi", "SYNO.API.Auth", "login", "account", "admin", "passwd", "secret",
                    "session", "DownloadStation").getAsJsonObject("data").get("sid").getAsString();
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + nasAddress() + "/webapi/" + path
                + "?version=1&api=" + api + "&method=" + method + (sid == null ? "" : "&_sid=" + sid)).openConnection();
        c.setDoOutput(true);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (file == null) {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < kv.length; i += 2) form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            body.write(form.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XxBoundxX");
            for (int i = 0; i < kv.length; i += 2) part(body, "name=\"" + kv[i] + "\"", kv[i + 1].getBytes(StandardCharsets.UTF_8));
            part(body, "name=\"file\"; filename=\"files.torrent\"", file);
            body.write("--XxBoundxX--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        c.getOutputStream().write(body.toByteArray());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static void part(ByteArrayOutputStream body, String disposition, byte[] content) throws IOException {
        body.write(("--XxBoundxX\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /** Adds a task for the URL on the NAS and returns its id. */
    protected String addTask(String url) throws IOException {
        JsonObject r = api("entry.cgi", "SYNO.DownloadStation2.Task", "create", "type", "\"url\"",
                "url", new Gson().toJson(List.of(url)));
        return r.getAsJsonObject("data").getAsJsonArray("task_id").get(0).getAsString();
    }

    /** The task as the NAS has it now, or null once it is gone. */
    protected JsonObject task(String id) {
        try {
            JsonObject r = api("DownloadStation/task.cgi", "SYNO.DownloadStation.Task", "getinfo", "id", id,
                    "additional", "detail,transfer");
            return r.get("success").getAsBoolean() ? r.getAsJsonObject("data").getAsJsonArray("tasks").get(0).getAsJsonObject() : null;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    protected String status(String id) {
        JsonObject t = task(id);
        return t == null ? null : t.get("status").getAsString();
    }

    protected long downloaded(String id) {
        return task(id).getAsJsonObject("additional").getAsJsonObject("transfer").get("size_downloaded").getAsLong();
    }

    /** pause, resume or delete (force_complete true/false) on the NAS. */
    protected void op(String method, String id, String... kv) throws IOException {
        String[] all = new String[kv.length + 2];
        all[0] = "id";
        all[1] = id;
        System.arraycopy(kv, 0, all, 2, kv.length);
        JsonElement ok = api("DownloadStation/task.cgi", "SYNO.DownloadStation.Task", method, all).get("success");
        assertTrue(ok.getAsBoolean());
    }

    protected void waitForStatus(String id, String status) {
        assertTrue(id + " " + status, waitUntil(() -> status.equals(status(id))));
    }

    // ---- the screen ----

    protected ListView taskList() {
        return (ListView) main.findViewById(R.id.task_list);
    }

    protected Menu menu() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    /** Chooses a toolbar menu item, submenus included, as a tap on it would. */
    protected void chooseMenu(int id) {
        host.pump(0);
        assertNotNull("menu item " + id, menu().findItem(id));
        assertTrue(menu().performIdentifierAction(id, 0));
        host.pump(0);
    }

    /** The row of the task list that shows the title, or null. */
    protected View row(String title) {
        ListView list = taskList();
        Shadows.shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (title.equals(text(v, R.id.task_name))) return v;
        }
        return null;
    }

    protected View waitForRow(String title) {
        assertTrue("row " + title, waitUntil(() -> row(title) != null));
        return row(title);
    }

    protected String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The text of a view of the main screen. */
    protected String shown(int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    /** The titles the task list shows, in alphabetical order. */
    protected String sortedRows() {
        ListView list = taskList();
        TreeSet<String> titles = new TreeSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((TaskModel) list.getAdapter().getItem(i)).getTitle());
        return titles.isEmpty() ? "" : String.join(";", titles) + ";";
    }

    /** Opens the row's options button and taps the action of the QuickAction popup. */
    protected void rowAction(String title, int action) {
        waitForRow(title).findViewById(R.id.options_btn).performClick();
        host.pump(0);
        PopupWindow popup = Shadows.shadowOf(host.app).getLatestPopupWindow();
        ViewGroup items = (ViewGroup) popup.getContentView();
        String wanted = main.getString(action);
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView item = (TextView) items.getChildAt(i);
            if (wanted.equals(item.getText().toString())) {
                item.performClick();
                host.pump(0);
                return;
            }
        }
        throw new AssertionError("no action " + wanted + " for " + title);
    }

    /** Taps the task's row, and waits for its details and their Manage menu. */
    protected void openDetail(String title) {
        ListView list = taskList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((TaskModel) list.getAdapter().getItem(i)).getTitle())) {
                list.performItemClick(row(title), i, i);
                assertTrue(waitUntil(() -> detail() != null && menu().findItem(4) != null
                        && ((ListView) main.findViewById(R.id.task_detail_list)).getAdapter().getCount() > 0));
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The task details when they are on screen, else null. */
    protected TaskDetailFragment detail() {
        android.support.v4.app.Fragment f = main.getSupportFragmentManager().findFragmentByTag("LatestLeftFragmentTag");
        return f instanceof TaskDetailFragment && f.isResumed() ? (TaskDetailFragment) f : null;
    }

    protected AlertDialog folderDialog() {
        DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("FolderBrowserDialogFragment");
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    /** The folders the browser lists. */
    protected List<String> folders() {
        List<String> shown = new ArrayList<>();
        ListView list = folderDialog() == null ? null : (ListView) folderDialog().findViewById(R.id.folder_list);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) shown.add(((FolderModel) list.getAdapter().getItem(i)).getName());
        return shown;
    }

    /** Waits until the folder browser lists the folder, then taps it. */
    protected void tapFolder(String name) {
        assertTrue(waitUntil(() -> folders().contains(name)));
        int i = folders().indexOf(name);
        ((ListView) folderDialog().findViewById(R.id.folder_list)).performItemClick(null, i, i);
        host.pump(0);
    }

    /** Taps OK in the folder browser and returns the progress dialog that the choice shows. */
    protected Dialog chooseFolder() {
        folderDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(latestDialog() instanceof ProgressDialog);
        return latestDialog();
    }

    /** Taps a button of the latest dialog (the app's confirmations). */
    protected void answer(int button) {
        ((android.support.v7.app.AlertDialog) latestDialog()).getButton(button).performClick();
        host.pump(0);
    }

    protected boolean waitUntil(BooleanSupplier cond) {
        return host.waitFor(cond, WAIT);
    }
}
