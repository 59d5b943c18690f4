package com.zalvono.DSdownload.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalvono.DSdownload.R;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

/** J16-J18, J20, J21: a task's actions from its row (QuickAction) and from the detail's Manage menu. */
public class TaskActionsTest extends TaskScreenTest {
    private String startTask(String url, String title) throws Exception {
        String id = addTask(url);
        openTaskList(title);
        waitForStatus(id, "downloading");
        assertTrue(waitUntil(() -> text(row(title), R.id.status_text).startsWith("DL: ") && downloaded(id) > 0));
        return id;
    }

    @Test
    public void pauseAndResume() throws Exception {
        String id = startTask("http://files.example/a.bin", "a.bin");
        rowAction("a.bin", R.string.str_pause);
        waitForStatus(id, "paused");
        assertTrue(waitUntil(() -> text(row("a.bin"), R.id.status_text).equals(main.getString(R.string.str_download_task_paused))));
        rowAction("a.bin", R.string.str_resume);
        waitForStatus(id, "downloading");
        assertTrue(waitUntil(() -> text(row("a.bin"), R.id.status_text).startsWith("DL: ")));
        openDetail("a.bin");
        chooseMenu(2);
        waitForStatus(id, "paused");
        assertTrue(waitUntil(() -> menu().findItem(1) != null));
        chooseMenu(1);
        waitForStatus(id, "downloading");
    }

    @Test
    public void forceComplete() throws Exception {
        String a = startTask("http://files.example/a.bin", "a.bin"), b = addTask("http://files.example/b.bin");
        rowAction("a.bin", R.string.str_force_complete);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForStatus(a, "finished");
        waitForStatus(b, "downloading");
        assertTrue(waitUntil(() -> text(waitForRow("b.bin"), R.id.status_text).startsWith("DL: ") && downloaded(b) > 0));
        openDetail("b.bin");
        chooseMenu(3);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForStatus(b, "finished");
        assertTrue(waitUntil(() -> detail() == null));
    }

    @Test
    public void delete() throws Exception {
        String a = startTask("http://files.example/a.bin", "a.bin"), b = addTask("http://files.example/b.bin");
        rowAction("a.bin", R.string.str_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitUntil(() -> status(a) == null && row("a.bin") == null));
        openDetail("b.bin");
        chooseMenu(4);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitUntil(() -> status(b) == null && detail() == null));
    }

    @Test
    public void answeringNoLeavesTheTask() throws Exception {
        String id = startTask("http://files.example/a.bin", "a.bin");
        rowAction("a.bin", R.string.str_force_complete);
        answer(DialogInterface.BUTTON_NEGATIVE);
        rowAction("a.bin", R.string.str_delete);
        answer(DialogInterface.BUTTON_NEGATIVE);
        openDetail("a.bin");
        chooseMenu(3);
        answer(DialogInterface.BUTTON_NEGATIVE);
        chooseMenu(4);
        answer(DialogInterface.BUTTON_NEGATIVE);
        host.pump(1500);
        assertEquals("downloading", status(id));
        assertTrue(detail() != null);
    }

    @Test
    public void moveToAnotherFolder() throws Exception {
        Files.createDirectories(nas.root().resolve("video/films"));
        String id = startTask("http://files.example/a.bin", "a.bin");
        rowAction("a.bin", R.string.str_change_task_dest);
        tapFolder("video");
        tapFolder("films");
        folderDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitUntil(() -> destination(id).equals("video/films")));
        openDetail("a.bin");
        chooseMenu(9);
        tapFolder("downloads");
        folderDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitUntil(() -> destination(id).equals("downloads")));
    }

    @Test
    public void theSharesCannotBeTheFolder() throws Exception {
        String id = startTask("http://files.example/a.bin", "a.bin");
        rowAction("a.bin", R.string.str_change_task_dest);
        tapFolder("video");
        assertTrue(folderDialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        tapFolder(main.getString(R.string.previous_page));
        assertTrue(waitUntil(() -> folders().equals(List.of("downloads", "video"))));
        assertFalse(folderDialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals("downloads", destination(id));
    }

    @Test
    public void aFolderThatCannotBeSetLeavesNoProgressShown() throws Exception {
        String a = startTask("http://files.example/a.bin", "a.bin");
        addTask("http://files.example/b.bin");
        rowAction("a.bin", R.string.str_change_task_dest);
        tapFolder("video");
        op("delete", a, "force_complete", "false"); // by another client, meanwhile
        assertTrue(waitUntil(() -> row("a.bin") == null));
        assertFalse(chooseFolder().isShowing());
        rowAction("b.bin", R.string.str_change_task_dest);
        tapFolder("video");
        nas.stop(); // the NAS goes away before the folder is sent
        Dialog progress = chooseFolder();
        assertTrue(waitUntil(() -> !progress.isShowing()));
    }

    private String destination(String id) {
        return task(id).getAsJsonObject("additional").getAsJsonObject("detail").get("destination").getAsString();
    }

    @Test
    public void enterTheCaptcha() throws Exception {
        String id = captchaTask();
        rowAction("c.bin", R.string.str_enter_captcha);
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(call("entry.cgi", null, "SYNO.DownloadStation2.Captcha", "download", "id", id)));
        typeCaptcha(nas.captchaCode(id));
        assertEquals(picture.getWidth() + "x" + picture.getHeight(), shownCaptcha.getWidth() + "x" + shownCaptcha.getHeight());
        waitForStatus(id, "downloading");
        assertTrue(waitUntil(() -> captchaDialog() == null));
    }

    @Test
    public void aWrongCaptchaLeavesTheTaskWaiting() throws Exception {
        String id = captchaTask();
        openDetail("c.bin");
        chooseMenu(11);
        typeCaptcha(new StringBuilder(nas.captchaCode(id)).append('1').toString());
        assertTrue(waitUntil(() -> latestDialog() != captchaDialog() && latestDialog().isShowing()));
        host.pump(1500);
        assertEquals("captcha_needed", status(id));
        assertTrue(captchaDialog().isShowing());
    }

    private String captchaTask() throws Exception {
        String id = addTask("http://files.example/captcha/c.bin");
        openTaskList("c.bin");
        waitForStatus(id, "captcha_needed");
        assertTrue(waitUntil(() -> text(row("c.bin"), R.id.status_text).equals(main.getString(R.string.str_download_task_captcha_needed))));
        return id;
    }

    private AlertDialog captchaDialog() {
        DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(CaptchaEnterFragment.TAG);
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    private Bitmap shownCaptcha;

    /** Waits for the captcha picture, types the code and taps OK. */
    private void typeCaptcha(String code) {
        assertTrue(waitUntil(() -> captchaDialog() != null
                && ((ImageView) captchaDialog().findViewById(R.id.captcha_image)).getDrawable() != null));
        shownCaptcha = ((BitmapDrawable) ((ImageView) captchaDialog().findViewById(R.id.captcha_image)).getDrawable()).getBitmap();
        ((EditText) captchaDialog().findViewById(R.id.captcha_code)).setText(code);
        captchaDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(0);
    }
}
