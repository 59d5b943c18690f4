package com.zalvono.DSdownload.adapters;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The browser's address suggestions: a visited URL is stored once, with its latest title, and is
 * found by any part of it. A plain Application: the store needs none of App's start-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HistoryDbAdapterTest {

    @Test
    public void revisitReplacesTheEntryAndLookupMatchesSubstrings() {
        HistoryDbAdapter history = new HistoryDbAdapter(RuntimeEnvironment.getApplication()).open();
        history.addOrUpdate("http://nas.example/downloads", "Old title");
        history.addOrUpdate("http://nas.example/downloads", "New title");
        history.addOrUpdate("http://other.example/", "Other");

        Cursor cursor = history.fetchHistoriesByUrl("NAS.example");
        assertEquals(1, cursor.getCount());
        assertEquals("New title", cursor.getString(cursor.getColumnIndexOrThrow(HistoryDbAdapter.KEY_DESC)));
        cursor.close();
        assertEquals(2, history.fetchHistoriesByUrl("example").getCount());
        history.close();
    }
}
