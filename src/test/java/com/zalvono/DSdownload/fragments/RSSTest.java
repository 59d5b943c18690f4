package com.zalvono.DSdownload.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.activities.BrowserActivity;
import com.zalvono.DSdownload.activities.MainActivity;
import com.zalvono.DSdownload.activities.TaskCreateActivity;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Properties;

/** J33-J36: RSS feeds from the drawer's "RSS" row, read by the NAS from the feed files of this test. */
public class RSSTest extends DrawerTest {
    private File data;
    private ListView feeds;

    @Override
    protected Properties nasSettings() {
        try {
            data = tmp.newFolder("data");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        writeFeed("builds.xml", "Daily builds");
        writeFeed("untitled.xml", "");
        Properties p = new Properties();
        p.setProperty("nas.data", data.getPath());
        p.setProperty("nas.search.catalogue", new File("stubs/nas/data/btsearch.json").getAbsolutePath());
        p.setProperty("nas.rss", "builds.xml,untitled.xml");
        return p;
    }

    private static final String[][] ITEMS = {
            {"Nightly 2", "Tue, 02 Apr 2024 12:00:00 GMT", "https://builds.example.org/2"},
            {"Nightly 1b", "Mon, 01 Apr 2024 14:00:00 GMT", ""},
            {"Nightly 1a", "Mon, 01 Apr 2024 10:00:00 GMT", "https://builds.example.org/1a"}};

    /** A feed of three items, two of them of one day; the second has no link. */
    private void writeFeed(String file, String title) {
        StringBuilder xml = new StringBuilder("<rss version=\"2.0\"><channel><title>" + title + "</title>");
        for (String[] item : ITEMS) {
            xml.append("<item><title>").append(item[0]).append("</title><pubDate>").append(item[1]).append("</pubDate>")
                    .append(item[2].isEmpty() ? "" : "<link>" + item[2] + "</link>")
                    .append("<enclosure url=\"magnet:?xt=urn:btih:").append(Integer.toHexString(item[0].hashCode()))
                    .append("&amp;dn=").append(item[0].replace(" ", "%20")).append("\" length=\"1048576\"/></item>");
        }
        try {
            Files.writeString(new File(data, file).toPath(), xml.append("</channel></rss>"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ListView openFeeds() {
        feeds = openDrawerRow(MainActivity.MODE_RSS).findViewById(R.id.rss_list);
        assertTrue(host.waitFor(() -> feeds.getAdapter().getCount() == 2, 20000));
        return feeds;
    }

    /** Taps the first feed and waits for its items. */
    private ListView openItems() {
        feeds.performItemClick(row(feeds, 0), 0, 0);
        host.pump(0);
        ListView items = main.findViewById(R.id.rss_item_list);
        assertTrue(host.waitFor(() -> items.getAdapter().getCount() == 5, 20000));
        return items;
    }

    /** The day of an RSS date, as the device writes it. */
    private static String day(String rssDate) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(
                Date.from(ZonedDateTime.parse(rssDate, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** What the NAS's own schedule does: refreshes the feed, as a client apart from the app. */
    private void refreshOnTheNas(String id) throws IOException {
        String base = "http://" + nasAddress() + "/webapi/";
        String sid = get(base + "auth.cgi?api=SYNO.API.Auth&version=2&method=login&account=admin&passwd=secret&format=sid")
                .replaceFirst("(?s).*\"sid\":\"([^\"]+)\".*", "$1");
        get(base + "DownloadStation/RSSsite.cgi?api=SYNO.DownloadStation.RSS.Site&version=1&method=refresh&id=" + id + "&_sid=" + sid);
    }

    private static String get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void feedListFollowsTheNas() throws IOException {
        openFeeds();
        assertEquals("Daily builds", text(row(feeds, 0), R.id.name));
        assertTrue(text(row(feeds, 0), R.id.last_update).startsWith("Updated "));
        writeFeed("builds.xml", "Weekly builds");
        refreshOnTheNas("1");
        assertTrue(host.waitFor(() -> "Weekly builds".equals(text(row(feeds, 0), R.id.name)), 20000));
    }

    @Test
    public void refreshOneFeedAndAll() {
        openFeeds();
        String untitled = text(row(feeds, 1), R.id.name);
        writeFeed("builds.xml", "Weekly builds");
        writeFeed("untitled.xml", "Untitled no more");
        chooseOption(row(feeds, 0), 0);
        assertTrue(host.waitFor(() -> "Weekly builds".equals(text(row(feeds, 0), R.id.name))
                && text(row(feeds, 0), R.id.last_update).startsWith("Updated "), 20000));
        assertEquals(untitled, text(row(feeds, 1), R.id.name)); // only the chosen feed was read again

        shadowOf(main).clickMenuItem(R.id.update_all_rss_feed);
        assertTrue(host.waitFor(() -> "Untitled no more".equals(text(row(feeds, 1), R.id.name)), 20000));
    }

    @Test
    public void itemsGroupedByDateAndOneDownloaded() {
        openFeeds();
        ListView items = openItems();
        String[] rows = new String[5];
        for (int i = 0; i < 5; i++) {
            View row = row(items, i);
            rows[i] = text(row, row.findViewById(R.id.rss_header) != null ? R.id.rss_header : R.id.title);
        }
        assertArrayEquals(new String[]{day(ITEMS[0][1]), "Nightly 2", day(ITEMS[1][1]), "Nightly 1b", "Nightly 1a"}, rows);

        items.performItemClick(row(items, 4), 4, 4);
        TaskCreateActivity create = host.waitForTop(TaskCreateActivity.class, 20000);
        assertTrue(text(create.findViewById(android.R.id.content), R.id.task_url).endsWith("&dn=Nightly%201a"));
        create.findViewById(R.id.create_btn).performClick();
        assertNotNull(host.waitForTop(MainActivity.class, 20000));
        ListView tasks = drawerRow(MainActivity.MODE_TASKS).findViewById(R.id.task_list);
        assertTrue(host.waitFor(() -> tasks.getAdapter().getCount() == 1
                && "Nightly 1a".equals(text(row(tasks, 0), R.id.task_name)), 20000));
    }

    @Test
    public void itemLinkOpensTheBrowser() {
        openFeeds();
        ListView items = openItems();
        assertEquals(View.GONE, row(items, 3).findViewById(R.id.options_btn).getVisibility());
        // The row without a link, scrolled away and reused for a row with one, offers it again.
        View reused = items.getAdapter().getView(4, row(items, 3), items);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.options_btn).getVisibility());
        chooseOption(row(items, 1), 0);
        BrowserActivity browser = host.waitForTop(BrowserActivity.class, 20000);
        assertEquals("https://builds.example.org/2", browser.getIntent().getStringExtra("url"));
        assertTrue(host.waitFor(() -> "https://builds.example.org/2".equals(
                ((TextView) browser.findViewById(R.id.url)).getText().toString()), 20000));
    }

    @Test
    public void feedWithoutTitleShowsItsAddress() {
        openFeeds();
        assertTrue(text(row(feeds, 1), R.id.name).endsWith("untitled.xml"));
    }
}
