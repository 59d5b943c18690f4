package com.zalvono.DSdownload.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.activities.MainActivity;
import com.zalvono.DSdownload.items.DrawerItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

import java.util.Properties;

/** J24 the eMule list, reached from the drawer when the NAS has eMule on. */
public class EmuleListTest extends TaskScreenTest {
    @Rule
    public TestName name = new TestName();

    @Override
    protected Properties nasSettings() {
        Properties p = new Properties();
        if (name.getMethodName().startsWith("without")) p.setProperty("nas.emule", "false");
        return p;
    }

    @Test
    public void emuleListShowsTheEmuleTasks() throws Exception {
        String id = addTask("ed2k://|file|song.ogg|300000000|0123456789ABCDEF0123456789ABCDEF|/");
        addTask("http://files.example/plain.bin");
        openTaskList("plain.bin");
        assertTrue(waitUntil(() -> drawerRow(MainActivity.MODE_EMULE) >= 0));
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        int row = drawerRow(MainActivity.MODE_EMULE);
        drawer.performItemClick(null, row, row);
        waitForStatus(id, "downloading");
        assertTrue(waitUntil(() -> row("song.ogg") != null && text(row("song.ogg"), R.id.status_text).startsWith("DL: ")));
        assertEquals("song.ogg;", sortedRows());
        String percent = text(row("song.ogg"), R.id.download_percent);
        assertTrue(waitUntil(() -> !percent.equals(text(row("song.ogg"), R.id.download_percent))));
        assertFalse(shown(R.id.total_download_rate).startsWith("DL: 0"));
        rowAction("song.ogg", R.string.str_pause);
        waitForStatus(id, "paused");
    }

    @Test
    public void aTaskGoneBeforeItsFolderIsChosenLeavesNoProgressShown() throws Exception {
        String id = addTask("ed2k://|file|song.ogg|300000000|0123456789ABCDEF0123456789ABCDEF|/");
        openTaskList();
        assertTrue(waitUntil(() -> drawerRow(MainActivity.MODE_EMULE) >= 0));
        int row = drawerRow(MainActivity.MODE_EMULE);
        ((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, row, row);
        rowAction("song.ogg", R.string.str_change_task_dest);
        tapFolder("video");
        op("delete", id, "force_complete", "false"); // by another client, meanwhile
        assertTrue(waitUntil(() -> row("song.ogg") == null));
        assertFalse(chooseFolder().isShowing());
    }

    @Test
    public void withoutEmuleTheDrawerHasNoEmuleRow() throws Exception {
        openTaskList();
        host.pump(2000);
        assertEquals(-1, drawerRow(MainActivity.MODE_EMULE));
        assertTrue(drawerRow(MainActivity.MODE_RSS) > 0);
    }

    /** The drawer row of the section, or -1. */
    private int drawerRow(int mode) {
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((DrawerItem) drawer.getAdapter().getItem(i)).getItemId() == mode) return i;
        }
        return -1;
    }
}
