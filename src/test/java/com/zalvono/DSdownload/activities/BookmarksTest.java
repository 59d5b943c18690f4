/*
 * Bookmarks pages in the app's browser through its star and manages them on the bookmarks screen.
 * bookmark() has the engine load a page, taps the star and fills and confirms the BookmarkDialog
 * it opens; openBookmarks, labels and chooseOption then work the DragSortListView of
 * BookmarksActivity. Changes made on that screen persist within a test, since reopening it shows
 * the order left before. Each test starts from openBrowser, signed in as admin.
 */
package com.zalvono.DSdownload.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.WebTest;
import com.zalvono.DSdownload.widgets.BookmarkDialog;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J39: bookmarks added from the browser's star and kept on the bookmarks screen. */
public class BookmarksTest extends WebTest {
    /** Taps the star on the shown page and returns the dialog it opens. */
    private BookmarkDialog tapStar() {
        // The star opens a BookmarkDialog; the cast fails if the latest dialog is of another kind.
        star().performClick();
        host.pump(0);
        return (BookmarkDialog) latestDialog();
    }

    /** Loads the page and bookmarks it under the label. */
    private void bookmark(String path, String label) {
        engineLoads(page(path));
        BookmarkDialog dialog = tapStar();
        // The dialog is prefilled with the URL the engine last reported as loaded.
        assertEquals(page(path), dialog.getAddress().getText().toString());
        dialog.getLabel().setText(label);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(0);
        // A page that is bookmarked shows the star checked.
        assertTrue(star().isChecked());
    }

    /**
     * Opens the bookmarks screen from the main screen and waits up to 20 seconds for it to come on
     * top.
     */
    private BookmarksActivity openBookmarks() {
        main.findViewById(R.id.bookmarks).performClick();
        BookmarksActivity screen = host.waitForTop(BookmarksActivity.class, 20000);
        assertNotNull(screen);
        return screen;
    }

    private List<String> labels(ListView list) {
        // Robolectric lays out no child rows until populateItems runs; labels reads each laid-out
        // row's title view.
        shadowOf(list).populateItems();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return labels;
    }

    /** Taps the row's options button and then the option at the index. */
    private void chooseOption(ListView list, int position, int option) {
        shadowOf(list).populateItems();
        // In the row's popup, option 0 opens the edit dialog and option 1 a confirmation, as the
        // test uses them.
        list.getChildAt(position).findViewById(R.id.options_btn).performClick();
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        ((LinearLayout) popup.getContentView()).getChildAt(option).performClick();
        host.pump(0);
    }

    private CheckBox star() {
        // The star is the CheckBox with id reload_or_cancel.
        return main.findViewById(R.id.reload_or_cancel);
    }

    @Test
    public void addsReordersEditsDeletesAndOpensBookmarks() {
        openBrowser();
        bookmark("/one", "First");
        bookmark("/two", "Second");
        bookmark("/three", "Third");

        DragSortListView list = openBookmarks().findViewById(R.id.bookmark_list);
        // The newest bookmark is listed first.
        assertEquals(Arrays.asList("Third", "Second", "First"), labels(list));
        // Moving index 2 to 0 puts First on top: First, Third, Second, checked after leaving and
        // reopening so the order is known to be kept.
        list.moveItem(2, 0); // what the list reports when a drag of the last row ends on top
        host.back();
        assertTrue(host.waitFor(() -> host.top() == main, 20000));

        list = openBookmarks().findViewById(R.id.bookmark_list);
        assertEquals(Arrays.asList("First", "Third", "Second"), labels(list));
        // Row 1 is Third, whose edit dialog shows the /three address.
        chooseOption(list, 1, 0);
        BookmarkDialog edit = (BookmarkDialog) latestDialog();
        assertEquals(page("/three"), edit.getAddress().getText().toString());
        edit.getLabel().setText("Page three");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(0);
        // The expected result puts the edited bookmark first, so row 2 now holds Second, which
        // option 1 and yes delete.
        chooseOption(list, 2, 1);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(0);
        assertEquals(Arrays.asList("Page three", "First"), labels(list));

        // Tapping First returns to the main screen, loads /one and shows the star checked since
        // /one is bookmarked.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertTrue(host.waitFor(() -> host.top() == main, 20000));
        assertEquals(page("/one"), shadowOf(webView).getLastLoadedUrl());
        assertTrue(star().isChecked());
    }

    @Test
    public void aBlankLabelKeepsYesOff() {
        openBrowser();
        engineLoads(page("/one"));
        BookmarkDialog dialog = tapStar();
        // Spaces alone count as a blank label, so the yes button stays disabled.
        dialog.getLabel().setText("  ");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void aBlankAddressKeepsYesOffWhenEditing() {
        openBrowser();
        bookmark("/one", "First");
        DragSortListView list = openBookmarks().findViewById(R.id.bookmark_list);
        // Row 0 is the only bookmark; option 0 opens it for editing.
        chooseOption(list, 0, 0);
        BookmarkDialog edit = (BookmarkDialog) latestDialog();
        edit.getAddress().setText("");
        assertFalse(edit.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void anFtpPageKeepsTheStarOff() {
        openBrowser();
        // For an ftp page the star stays unchecked and opens nothing: the latest dialog remains
        // the same object as before the tap.
        engineLoads("ftp://" + nas.host() + "/pub/");
        Dialog before = latestDialog();
        star().performClick();
        host.pump(0);
        assertFalse(star().isChecked());
        assertSame(before, latestDialog());
    }
}
