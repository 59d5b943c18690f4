package com.zalvono.DSdownload;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.zalvono.DSdownload.activities.MainActivity;
import com.zalvono.DSdownload.items.DrawerItem;

import org.junit.After;
import org.junit.Before;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's browser (the drawer's Browser row) against pages served on this machine. Robolectric's
 * WebView loads nothing, so the test plays the web engine: it reports to the clients the app set on
 * the WebView what the engine would for the pages served here.
 */
public abstract class WebTest extends AppTest {
    protected HttpServer web;
    protected MainActivity main;
    protected WebView webView;

    @Before
    public void startWeb() throws IOException {
        web = HttpServer.create(new InetSocketAddress(nas.host(), 0), 0);
        web.createContext("/", ex -> {
            byte[] body = ("<html><head><title>Page " + ex.getRequestURI().getPath() + "</title></head><body>"
                    + "<a href=\"/two\">two</a> <a href=\"magnet:?xt=urn:btih:0123456789abcdef&amp;dn=linux.iso\">linux</a>"
                    + " <a href=\"/files/alpha.torrent\">alpha</a></body></html>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        web.start();
    }

    @After
    public void stopWeb() {
        web.stop(0);
    }

    protected String page(String path) {
        return "http://" + nas.host() + ":" + web.getAddress().getPort() + path;
    }

    /** Taps the main screen's drawer row Browser. */
    protected void tapBrowserRow() {
        ListView drawer = main.findViewById(R.id.navigation_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((DrawerItem) drawer.getAdapter().getItem(i)).getItemId() == MainActivity.MODE_BROWSER) {
                drawer.performItemClick(null, i, i);
            }
        }
        host.pump(0);
    }

    /** Signs in as admin and opens the browser, the storage permission granted beforehand. */
    protected void openBrowser() {
        main = signIn("admin", "secret");
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapBrowserRow();
        assertTrue(host.waitFor(() -> host.top() == main && main.findViewById(R.id.webview) != null, 20000));
        webView = main.findViewById(R.id.webview);
    }

    /** The web engine's part: the page at the URL loads and finishes. */
    protected void engineLoads(String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        shadowOf(webView).pushEntryToHistory(url);
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        host.pump(0);
    }

    /** The address of the page's link whose text is given, as the engine resolves it. */
    protected String link(String pageUrl, String text) throws IOException {
        String html;
        try (InputStream in = new URL(pageUrl).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = Pattern.compile("<a href=\"([^\"]*)\">" + text + "</a>").matcher(html);
        assertTrue(m.find());
        return URI.create(pageUrl).resolve(m.group(1).replace("&amp;", "&")).toString();
    }
}
