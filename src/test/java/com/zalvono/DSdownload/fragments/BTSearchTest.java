/*
 * Drives torrent search from the drawer against the stub NAS's catalogue: listing, filtering by
 * category, sorting that is saved, the result detail and its download, the external page link,
 * polling only while the view is shown, and requests that must not go out. search opens the drawer
 * row, submits a keyword and waits for the adapter to hold the expected count. titles and
 * showsTitles read the rows' names to compare order. BTSearchListModel is a process-wide
 * singleton, so its category is cleared before each test, and nasSettings shortens the NAS's
 * search.
 */
package com.zalvono.DSdownload.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.activities.BTSearchCategoryActivity;
import com.zalvono.DSdownload.activities.BTSearchSortActivity;
import com.zalvono.DSdownload.activities.BrowserActivity;
import com.zalvono.DSdownload.activities.MainActivity;
import com.zalvono.DSdownload.activities.TaskCreateActivity;
import com.zalvono.DSdownload.models.BTSearchListModel;
import com.zalvono.DSdownload.views.BTSearchListView;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/** J29-J33: torrent search from the drawer's "Search torrent" row, against the NAS's catalogue. */
public class BTSearchTest extends DrawerTest {
    /** The catalogue's titles holding "linux", in title order. */
    private static final String[] LINUX = {"0 A.D. Alpha 26 Linux", "Arch Linux 2024.05.01 x86_64",
            "LibreOffice 24.2 Linux x86-64 deb", "Linux Mint 21.3 Cinnamon 64-bit",
            "SuperTuxKart 1.4 Linux 64-bit", "Wesnoth 1.18 Linux"};

    /**
     * Set by search and read by the helpers. A test that leaves the search row must assign both
     * again, as the polling test does.
     */
    private BTSearchListView view;
    private ListView list;

    /** The search state is kept for the app's process; each test starts as a fresh one. */
    @Before
    public void allCategories() {
        BTSearchListModel.getInstance().setCategory(null);
    }

    @Override
    protected Properties nasSettings() {
        Properties p = new Properties();
        // nas.search.seconds is the only setting overridden. The polling test depends on the NAS's
        // first answer coming back unfinished.
        p.setProperty("nas.search.seconds", "1");
        return p;
    }

    /** Opens the search and submits the keyword in its search box (the phone's). */
    private void search(String keyword, int expected) {
        view = (BTSearchListView) openDrawerRow(MainActivity.MODE_BTSEARCH);
        list = view.findViewById(R.id.btsearch_list);
        ((SearchView) view.findViewById(R.id.search)).setQuery(keyword, true);
        // Only the count decides the wait, and callers check the order.
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() == expected, 20000));
    }

    /** The titles the list shows, top down. */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) row(list, i).findViewById(R.id.btsearch_name)).getText().toString());
        }
        return titles;
    }

    private boolean showsTitles(String... titles) {
        return titles().equals(Arrays.asList(titles));
    }

    /** Taps "filter" until it opens: it does so once the categories of the results are in. */
    private BTSearchCategoryActivity openFilter() {
        // Each poll that does not find the category screen on top taps filter again and returns
        // false, so the wait goes on. The cast below relies on that wait having passed.
        assertTrue(host.waitFor(() -> {
            if (host.top() instanceof BTSearchCategoryActivity) return true;
            shadowOf(main).clickMenuItem(R.id.filter);
            return false;
        }, 20000));
        return (BTSearchCategoryActivity) host.top();
    }

    @Test
    public void searchListsTheCatalogueMatches() {
        search("linux", 6);
        assertTrue(showsTitles(LINUX));
        // The count label reads "6 items". The first result shows the unknown string for its
        // peers, since the catalogue gives it no peer count.
        assertEquals("6 items", ((TextView) view.findViewById(R.id.total_item)).getText().toString());
        TextView peers = row(list, 0).findViewById(R.id.peer_text);
        assertEquals(main.getString(R.string.str_unknown), peers.getText().toString());

        // A new search replaces the NAS's earlier one.
        ((SearchView) view.findViewById(R.id.search)).setQuery("debian", true);
        // Only the single debian title may remain, so the earlier linux results are gone.
        assertTrue(host.waitFor(() -> showsTitles("Debian 12.5 amd64 netinst"), 20000));
    }

    @Test
    public void filterByCategoryAndBackToAll() {
        search("linux", 6);
        BTSearchCategoryActivity pick = openFilter();
        ListView categories = pick.findViewById(R.id.category_list);
        assertEquals(3, categories.getAdapter().getCount()); // All, Games, Software
        // Row 1 is Games. Picking it returns to main, leaves the three game titles in the same
        // title order, and sets the category label to Games.
        categories.performItemClick(row(categories, 1), 1, 1);
        host.waitForTop(MainActivity.class, 20000);
        assertTrue(host.waitFor(() -> showsTitles("0 A.D. Alpha 26 Linux", "SuperTuxKart 1.4 Linux 64-bit",
                "Wesnoth 1.18 Linux"), 20000));
        assertEquals("Games", ((TextView) view.findViewById(R.id.category)).getText().toString());

        pick = openFilter();
        categories = pick.findViewById(R.id.category_list);
        // Row 0 is All, which brings back the six titles and the all-category label.
        categories.performItemClick(row(categories, 0), 0, 0);
        host.waitForTop(MainActivity.class, 20000);
        assertTrue(host.waitFor(() -> showsTitles(LINUX), 20000));
        assertEquals(main.getString(R.string.str_allcategory), ((TextView) view.findViewById(R.id.category)).getText().toString());
    }

    @Test
    public void sortBySizeDescendingIsKept() {
        search("linux", 6);
        shadowOf(main).clickMenuItem(R.id.sort);
        BTSearchSortActivity sort = host.waitForTop(BTSearchSortActivity.class, 20000);
        // Descending then size, confirmed with ok, puts the results largest first. Both choices
        // are saved in settings as DESC and SIZE, so the reopened sort screen shows them checked.
        sort.findViewById(R.id.desc).performClick();
        sort.findViewById(R.id.size).performClick();
        sort.findViewById(R.id.ok).performClick();
        host.waitForTop(MainActivity.class, 20000);
        assertTrue(host.waitFor(() -> showsTitles("Linux Mint 21.3 Cinnamon 64-bit", "0 A.D. Alpha 26 Linux",
                "Arch Linux 2024.05.01 x86_64", "SuperTuxKart 1.4 Linux 64-bit", "Wesnoth 1.18 Linux",
                "LibreOffice 24.2 Linux x86-64 deb"), 20000));
        SharedPreferences settings = main.getSharedPreferences("settings", Context.MODE_PRIVATE);
        assertEquals("DESC", settings.getString("btsearch_sort_order", null));
        assertEquals("SIZE", settings.getString("btsearch_sort_type", null));
        shadowOf(main).clickMenuItem(R.id.sort);
        sort = host.waitForTop(BTSearchSortActivity.class, 20000);
        assertTrue(((CheckedTextView) sort.findViewById(R.id.desc)).isChecked());
        assertTrue(((CheckedTextView) sort.findViewById(R.id.size)).isChecked());
    }

    @Test
    public void detailDownloadsTheResult() {
        search("debian", 1);
        // Tapping the one result shows its detail in main. Its download button opens the add form
        // with the result's magnet link, and creating the task returns to main, where the Tasks
        // row lists the one new task by name.
        list.performItemClick(row(list, 0), 0, 0);
        host.pump(0);
        TextView name = main.findViewById(R.id.filename);
        assertEquals("Debian 12.5 amd64 netinst", name.getText().toString());
        main.findViewById(R.id.download_btn).performClick();
        TaskCreateActivity create = host.waitForTop(TaskCreateActivity.class, 20000);
        TextView url = create.findViewById(R.id.task_url);
        assertTrue(url.getText().toString().startsWith("magnet:?xt=urn:btih:5887fc6df2924f9e0739e7d055d2cc06adeaafa8"));
        create.findViewById(R.id.create_btn).performClick();
        assertNotNull(host.waitForTop(MainActivity.class, 20000));
        ListView tasks = drawerRow(MainActivity.MODE_TASKS).findViewById(R.id.task_list);
        assertTrue(host.waitFor(() -> tasks.getAdapter().getCount() == 1 && "Debian 12.5 amd64 netinst".equals(
                ((TextView) row(tasks, 0).findViewById(R.id.task_name)).getText().toString()), 20000));
    }

    @Test
    public void externalLinkOpensTheBrowser() {
        search("debian", 1);
        // Option 1 of the row's choices opens the result's external page in BrowserActivity. The
        // address arrives as the url extra and then shows in the browser's address field.
        chooseOption(row(list, 0), 1);
        BrowserActivity browser = host.waitForTop(BrowserActivity.class, 20000);
        assertEquals("https://torrents.example.org/5887fc6df292", browser.getIntent().getStringExtra("url"));
        assertTrue(host.waitFor(() -> "https://torrents.example.org/5887fc6df292".equals(
                ((TextView) browser.findViewById(R.id.url)).getText().toString()), 20000));
    }

    @Test
    public void anUnfinishedSearchIsPolledOnlyWhileShown() {
        // The expected count is 0 because the NAS's search is still unfinished when the list first
        // shows.
        search("linux", 0);
        host.pump(500); // the NAS's first answer: not finished, asked again 3 s later
        // Records how many results the model holds, then switches to Tasks and pumps 4 s, longer
        // than the 3 s re-ask. An unchanged count means no poll ran while hidden, and showing the
        // search again resumes polling until all six arrive.
        int held = BTSearchListModel.getInstance().getSearchList().size();
        drawerRow(MainActivity.MODE_TASKS);
        host.pump(4000);
        assertEquals(held, BTSearchListModel.getInstance().getSearchList().size());
        view = (BTSearchListView) drawerRow(MainActivity.MODE_BTSEARCH);
        list = view.findViewById(R.id.btsearch_list);
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 6, 20000));
    }

    @Test
    public void blankSearchIsNotSent() {
        view = (BTSearchListView) openDrawerRow(MainActivity.MODE_BTSEARCH);
        // The current latest dialog is kept so that an error dialog raised by a sent request would
        // be a different object.
        Dialog before = latestDialog();
        // The platform's SearchView submits no blank text; the view's own check stands behind it.
        assertFalse(view.onViewSearch("   "));
        // onViewSearch returns false for a keyword of spaces, and the 2 s pump gives any request
        // time to be answered.
        host.pump(2000);
        assertSame(before, latestDialog()); // the NAS refuses a blank keyword, and the app would say so
    }

    @Test
    public void filterBeforeAnySearchOpensNothing() {
        openDrawerRow(MainActivity.MODE_BTSEARCH);
        // With no search run there are no categories, so filter opens nothing and main stays on
        // top.
        shadowOf(main).clickMenuItem(R.id.filter);
        host.pump(0);
        assertSame(main, host.top());
    }
}
