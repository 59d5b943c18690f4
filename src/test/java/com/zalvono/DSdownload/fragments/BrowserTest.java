/*
 * Exercises the in-app browser reached from the drawer: typed addresses, going back, suggestions
 * from earlier visits, a certificate error, a refused storage permission, and page links turned
 * into download tasks. Pages come from a local web server and are addressed through page and link.
 * openBrowser, engineLoads and webView are inherited helpers. taskShown confirms the tasks made
 * from a page by switching to the Tasks row and scanning TaskListModel's tasks for the title.
 */
package com.zalvono.DSdownload.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.http.SslError;
import android.view.inputmethod.EditorInfo;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.WebTest;
import com.zalvono.DSdownload.activities.MainActivity;
import com.zalvono.DSdownload.activities.TaskCreateActivity;
import com.zalvono.DSdownload.models.TaskListModel;
import com.zalvono.DSdownload.models.TaskModel;

import org.junit.Test;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/** J37 and J38: browsing from the drawer's Browser row, and sending a page's download links to the NAS. */
public class BrowserTest extends WebTest {
    /** Opens the drawer's Tasks row and waits for the task list to show the task. */
    private void taskShown(String title) {
        ListView drawer = main.findViewById(R.id.navigation_drawer);
        drawer.performItemClick(null, MainActivity.MODE_TASKS, MainActivity.MODE_TASKS);
        // A one-element array lets the lambda keep the match. The wait's own result is ignored,
        // and assertNotNull names the missing title instead.
        TaskModel[] found = new TaskModel[1];
        host.waitFor(() -> {
            for (TaskModel t : TaskListModel.getInstance().getTasks()) if (title.equals(t.getTitle())) found[0] = t;
            return found[0] != null;
        }, 20000);
        assertNotNull("task " + title, found[0]);
    }

    @Test
    public void browsesATypedAddressGoesBackAndOffersEarlierVisits() {
        openBrowser();
        AutoCompleteTextView url = main.findViewById(R.id.url);
        // The address is typed as host:port/path, and the URL the WebView loads must equal
        // page("/one").
        url.setText(nas.host() + ":" + web.getAddress().getPort() + "/one");
        url.onEditorAction(EditorInfo.IME_ACTION_GO);
        host.pump(0);
        assertEquals(page("/one"), shadowOf(webView).getLastLoadedUrl());
        // engineLoads plays the engine finishing each page, so two visits are recorded. Back then
        // returns to /one, shows it in the address field and leaves main on top.
        engineLoads(page("/one"));
        engineLoads(page("/two"));

        host.back();
        assertEquals(page("/one"), url.getText().toString());
        assertEquals(main, host.top());

        url.requestFocus();
        // Typing /tw must narrow the history to one suggestion whose column 1 holds the /two URL.
        // Picking that suggestion loads the page.
        url.setText("/tw");
        assertTrue(host.waitFor(() -> url.getAdapter().getCount() == 1
                && page("/two").equals(((Cursor) url.getAdapter().getItem(0)).getString(1)), 20000));
        // Robolectric's windows are never visible, so the framework's own showing of the drop-down is played here.
        url.showDropDown();
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        ListView suggestions = (ListView) popup.getContentView();
        shadowOf(suggestions).populateItems();
        suggestions.performItemClick(suggestions.getChildAt(0), 0, suggestions.getItemIdAtPosition(0));
        host.pump(0);
        assertEquals(page("/two"), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aPageWithACertificateErrorIsNotLoaded() throws Exception {
        openBrowser();
        // The certificate is read from the stub NAS's PKCS12 store only to build an SslError of
        // type SSL_UNTRUSTED. The app's client must call cancel, not proceed.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/nas/data/nas.p12")) {
            store.load(in, "changeit".toCharArray());
        }
        X509Certificate certificate = (X509Certificate) store.getCertificate(store.aliases().nextElement());
        // answer holds the name of the handler method the client called, and stays null if it
        // called neither.
        String[] answer = new String[1];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        };
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED,
                certificate, "https://" + nas.host() + ":" + nas.httpsPort() + "/"));
        assertEquals("cancel", answer[0]);
    }

    @Test
    public void deniedStoragePermissionKeepsThePreviousRow() {
        main = signIn("admin", "secret");
        ListView drawer = main.findViewById(R.id.navigation_drawer);
        // The browser row first asks for storage permission through Dexter's activity. Denying it
        // returns to main with the Tasks row still checked and no webview created.
        tapBrowserRow();
        DexterActivity dexter = host.waitForTop(DexterActivity.class, 20000);
        assertNotNull(dexter);
        int code = shadowOf(dexter).getLastRequestedPermission().requestCode;
        dexter.onRequestPermissionsResult(code, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(host.waitFor(() -> host.top() == main, 20000));
        assertEquals(MainActivity.MODE_TASKS, drawer.getCheckedItemPosition());
        assertNull(main.findViewById(R.id.webview));
    }

    @Test
    public void aMagnetLinkAndADownloadOnAPageBecomeTasks() throws IOException {
        openBrowser();
        engineLoads(page("/one"));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // An ordinary page link is left to the WebView (false). A magnet link is taken over (true)
        // and opens the add form holding it.
        assertFalse(client.shouldOverrideUrlLoading(webView, link(page("/one"), "two")));

        String magnet = link(page("/one"), "linux");
        assertTrue(client.shouldOverrideUrlLoading(webView, magnet));
        TaskCreateActivity add = host.waitForTop(TaskCreateActivity.class, 20000);
        assertNotNull(add);
        assertEquals(magnet, ((TextView) add.findViewById(R.id.task_url)).getText().toString());
        add.findViewById(R.id.create_btn).performClick();
        assertTrue(host.waitFor(() -> host.top() == main, 20000));

        String torrent = link(page("/one"), "alpha");
        // A download the page starts with the torrent type also opens the add form with its URL.
        // Both tasks then show in the task list under the names linux.iso and alpha.torrent.
        shadowOf(webView).getDownloadListener().onDownloadStart(torrent, "Mozilla/5.0", "attachment",
                "application/x-bittorrent", 1000);
        add = host.waitForTop(TaskCreateActivity.class, 20000);
        assertNotNull(add);
        assertEquals(torrent, ((TextView) add.findViewById(R.id.task_url)).getText().toString());
        add.findViewById(R.id.create_btn).performClick();
        assertTrue(host.waitFor(() -> host.top() == main, 20000));

        taskShown("linux.iso");
        taskShown("alpha.torrent");
    }
}
