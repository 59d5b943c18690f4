/*
 * Repeats add-form cases on a NAS that nasSettings marks as lacking the DownloadStation2 APIs, so
 * the app has to create tasks through the older call. One test sends two URLs into a chosen
 * folder, and the other uploads an NZB and checks the task's size.
 */
package com.zalvono.DSdownload.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvono.DSdownload.R;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** J25 and J26 on a NAS without the DownloadStation2 APIs (the older create call). */
public class TaskCreateWithoutDs2Test extends AddingTest {
    @Override
    protected Properties nasSettings() {
        Properties p = new Properties();
        // nas.ds2 set to false is the only setting changed from the base class's NAS.
        p.setProperty("nas.ds2", "false");
        return p;
    }

    @Test
    public void addsSeveralUrlsIntoAChosenFolder() {
        TaskCreateActivity add = openForm();
        // The path field shows the chosen share with a leading slash, but each task's destination
        // reads "video" without it.
        choose(add, "video");
        assertEquals("/video", text(add, R.id.path));
        type(add, R.id.task_url, "ftp://example.com/iota.tar\nmagnet:?xt=urn:btih:4567&dn=kappa.iso");
        add.findViewById(R.id.create_btn).performClick();
        assertTrue(host.waitFor(() -> host.top() == main, 20000));
        assertEquals("video", waitForTask("iota.tar").getDownloadDest());
        assertEquals("video", waitForTask("kappa.iso").getDownloadDest());
    }

    @Test
    public void uploadsAnNzbPickedOnTheDevice() {
        TaskCreateActivity add = openForm();
        String nzb = "<nzb><file subject='\"lambda.rar\" yEnc'><segments><segment bytes='700'>a</segment>"
                + "<segment bytes='300'>b</segment></segments></file></nzb>";
        // The NZB's two segments of 700 and 300 bytes add up to the 1000 the task reports as its
        // total.
        pickFile(add, "lambda.nzb", nzb.getBytes(StandardCharsets.UTF_8));
        assertTrue(host.waitFor(() -> text(add, R.id.task_url).trim().endsWith("lambda.nzb"), 20000));
        add.findViewById(R.id.create_btn).performClick();
        assertTrue(host.waitFor(() -> host.top() == main, 20000));
        assertEquals("1000", waitForTask("lambda").getSizeTotal());
    }
}
