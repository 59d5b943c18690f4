/*
 * Checks the shared task list model through an inflated task list view: which tasks the view's
 * adapter holds for each filter, in which order, and what the count and rate lines read. The model
 * is a singleton, so every test hands it back with filter ALL, no tasks and zero totals.
 */
package com.zalvono.DSdownload.models;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.models.TaskListModel.FilterType;
import com.zalvono.DSdownload.views.TaskListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The task list's rules: the list shows the non-eMule tasks that pass the filter, ordered by status
 * (captcha first, then errors, paused, waiting ..., downloading, unknown last).
 */
@RunWith(RobolectricTestRunner.class)
public class TaskListModelTest {
    private final TaskListModel model = TaskListModel.getInstance();
    private TaskListView view;

    /**
     * Runs after each test so the next one starts with the default filter and an empty list; view
     * stays null in the test that inflates none.
     */
    @After
    public void tearDown() {
        if (view != null) view.destroy();
        model.setFilterType(FilterType.ALL);
        model.setTasks(new ArrayList<TaskModel>());
    }

    /**
     * The id is built from the title, so two tasks with one title share an id;
     * updateTaskReplacesTheTaskWithItsId relies on that to hit the same task.
     */
    private static TaskModel task(String title, String status, String type, long down, long up) {
        TaskModel t = new TaskModel();
        t.setId("id-" + title);
        t.setTitle(title);
        t.setStatus(status);
        t.setType(type);
        t.setSpeedDownload(down);
        t.setSpeedUpload(up);
        return t;
    }

    /**
     * Titles are read from the adapter in its order rather than from child views, so the string
     * does not depend on how many rows are laid out.
     */
    private String shown() {
        ListAdapter adapter = ((ListView) view.findViewById(R.id.task_list)).getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.append(i == 0 ? "" : " ").append(((TaskModel) adapter.getItem(i)).getTitle());
        }
        return titles + " | " + ((TextView) view.findViewById(R.id.total_tasks)).getText()
                + " | " + ((TextView) view.findViewById(R.id.total_download_rate)).getText()
                + " | " + ((TextView) view.findViewById(R.id.total_upload_rate)).getText();
    }

    @Test
    public void listShowsNonEmuleTasksOfTheFilterInStatusOrder() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        view = (TaskListView) LayoutInflater.from(activity).inflate(R.layout.fragment_tasklist, null);
        // These totals differ from the sums of the listed tasks' speeds (2048 down, 1536 up), so
        // the assertions show which source each filter uses: under ALL the lines show the totals,
        // 3072 / 1024 = 3.00 KB/s.
        model.setTotalDownload(3072);
        model.setTotalUpload(1024);
        // Ten tasks go in. The two whose type is emule, in either case, are left out, giving 8.
        // SEEDING in capitals must still count as seeding, and the unknown status must sort last.
        model.setTasks(new ArrayList<>(Arrays.asList(
                task("down", "downloading", "bt", 2048, 512),
                task("mule", "downloading", "emule", 4096, 4096),
                task("MULE", "paused", "eMule", 0, 0),
                task("odd", "no_such_status", "http", 0, 0),
                task("seed", "SEEDING", "bt", 0, 1024),
                task("paused", "paused", "http", 0, 0),
                task("fin", "finished", "bt", 0, 0),
                task("err", "error", "http", 0, 0),
                task("wait", "waiting", "ftp", 0, 0),
                task("captcha", "captcha_needed", "http", 0, 0))));
        try {
            assertEquals("captcha err paused wait seed fin down odd | 8 tasks (All) | DL: 3.00 KB/s | UL: 1.00 KB/s", shown());
            model.setFilterType(FilterType.DOWNLOADING);
            // Any other filter sums the shown tasks' speeds: 2048 / 1024 = 2.00 and 512 / 1024 =
            // 0.50.
            assertEquals("down | 1 tasks (Downloading) | DL: 2.00 KB/s | UL: 0.50 KB/s", shown());
            model.setFilterType(FilterType.FINISHED);
            assertEquals("seed fin | 2 tasks (Finished) | DL: 0.00 KB/s | UL: 1.00 KB/s", shown());
            model.setFilterType(FilterType.ACTIVE);
            // Active is seeding plus downloading, so uploads add to 512 + 1024 = 1536, shown as
            // 1.50 KB/s. This label comes from a string resource, so it is read from the activity.
            assertEquals("seed down | 2 tasks (" + activity.getString(R.string.active_task) + ") | DL: 2.00 KB/s | UL: 1.50 KB/s", shown());
            model.setFilterType(FilterType.INACTIVE);
            assertEquals("captcha err paused wait fin odd | 6 tasks (" + activity.getString(R.string.inactive_task)
                    + ") | DL: 0.00 KB/s | UL: 0.00 KB/s", shown());
            model.setFilterType(FilterType.STOPPED);
            assertEquals("paused | 1 tasks (Stopped) | DL: 0.00 KB/s | UL: 0.00 KB/s", shown());
        } finally {
            // tearDown does not clear the totals, so they are zeroed here even when an assertion
            // fails.
            model.setTotalDownload(0);
            model.setTotalUpload(0);
        }
    }

    @Test
    public void updateTaskReplacesTheTaskWithItsId() {
        model.setTasks(new ArrayList<>(Arrays.asList(task("down", "downloading", "bt", 2048, 512))));
        // The replacement is matched on the id id-down, not on its position, and the list keeps
        // one entry.
        model.updateTask(task("down", "paused", "bt", 0, 0));
        assertEquals(1, model.getTasks().size());
        assertEquals("paused", model.getTasks().get(0).getStatus());
    }
}
