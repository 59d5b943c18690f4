package com.zalvono.DSdownload.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Choosing files from several pending lists: one header row per list, files sorted by name, a tap
 * on a header toggles its whole group, and the chosen file indexes come back per list.
 */
public class TaskFilesMultipleModelTest {

    private static TaskFilesModel list(String title, Object... indexAndName) {
        List<TaskFileModel> files = new ArrayList<>();
        for (int i = 0; i < indexAndName.length; i += 2) {
            TaskFileModel file = new TaskFileModel();
            file.setId((Integer) indexAndName[i]);
            file.setName((String) indexAndName[i + 1]);
            files.add(file);
        }
        TaskFilesModel model = new TaskFilesModel();
        model.setTasks(files);
        model.setTitle(title);
        return model;
    }

    @Test
    public void headersToggleTheirGroupAndMarkedIdsArePerList() {
        TaskFilesModel.getInstance().setSortType(TaskFilesModel.SortType.NAME);
        TaskFilesMultipleModel model = new TaskFilesMultipleModel();
        model.setLists(new ArrayList<>(Arrays.asList(list("one.torrent", 2, "b.mkv", 0, "a.txt"), list("two.torrent", 5, "c.iso"))));

        List<TaskFileModel> rows = model.getTasks();
        assertEquals(5, rows.size());
        assertTrue(model.isHeader(0));
        assertEquals("a.txt", rows.get(1).getName());
        assertTrue(model.isHeader(3));
        assertEquals(1, model.getGroup(3));

        // A header with an unmarked file marks the whole group.
        model.setItemMarked(1, true);
        model.setItemMarked(0, false);
        assertEquals(2, model.getMarkedItemSum());
        assertTrue(model.isGroupSelectAll(0));

        model.setItemMarked(4, true);
        // A fully marked group is cleared by its header.
        model.setItemMarked(0, true);
        assertFalse(model.isGroupSelectAll(0));
        assertEquals(1, model.getMarkedItemSum());
        assertEquals(Arrays.asList(Collections.<Integer>emptyList(), Collections.singletonList(5)), model.getMarkedIds());

        model.markAllItem(true);
        assertEquals(3, model.getMarkedItemSum());
        assertEquals(Arrays.asList(Arrays.asList(0, 2), Collections.singletonList(5)), model.getMarkedIds());
    }
}
