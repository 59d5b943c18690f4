/*
 * Runs the Utils checks under Robolectric so that Android's Pair and the app's R ids resolve, and
 * each test passes fixed inputs and asserts the exact verdict or text. The URL tests feed
 * newline-separated lines and show that one bad line fails the whole batch. The format tests pin
 * rounding and the points where units switch. The status test pairs a string id with a colour id,
 * and the version test sweeps the server's maximum from 0 to 7.
 */
package com.zalvono.DSdownload.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.zalvono.DSdownload.Common.TaskStatus;
import com.zalvono.DSdownload.Common.TasksType;
import com.zalvono.DSdownload.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The checks the add-task form, the browser's address bar and the new-folder dialog put the user's
 * input through, and the sizes, progress and time left the task screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private static final TasksType GENERAL = TasksType.TASKS_TYPE_GENERAL, EMULE = TasksType.TASKS_TYPE_EMULE;

    @Test
    public void taskUrlsMustUseAKnownSchemeOfTheirKind() {
        // Scheme case does not matter (HTTP passes), and the empty line between the first two
        // links is skipped rather than failing the batch; all ten schemes listed here pass for the
        // general kind.
        assertTrue(Utils.isValidUrls(GENERAL, "HTTP://a/x\n\nhttps://b\nftp://c\nftps://d\nsftp://e\nmagnet:?xt=urn:btih:1"
                + "\nthunder://f\nflashget://g\nqqdl://h\nfile:///sdcard/a.torrent"));
        // A line without a scheme, such as a bare host, is enough to fail the batch.
        assertFalse(Utils.isValidUrls(GENERAL, "http://a\nwww.example.com"));
        // ed2k links pass only for the EMULE kind, in either letter case, and a single http line
        // spoils an EMULE batch.
        assertFalse(Utils.isValidUrls(GENERAL, "ed2k://|file|a|1|abc|/"));
        assertTrue(Utils.isValidUrls(EMULE, "ed2k://|file|a|1|abc|/\nED2K://|file|b|2|def|/"));
        assertFalse(Utils.isValidUrls(EMULE, "ed2k://|file|a|1|abc|/\nhttp://a"));

        // Mixed here means a local file line alongside a link line: magnet plus a file is mixed,
        // two links or two files are not, and the EMULE kind answers false even for a link and a
        // file.
        assertTrue(Utils.isMixedUrls(GENERAL, "magnet:?xt=1\n\nfile:///sdcard/a.torrent"));
        assertFalse(Utils.isMixedUrls(GENERAL, "http://a\nmagnet:?xt=1"));
        assertFalse(Utils.isMixedUrls(GENERAL, "file:///a.torrent\nfile:///b.nzb"));
        assertFalse(Utils.isMixedUrls(EMULE, "http://a\nfile:///b"));

        assertTrue(Utils.isLocalFileUrl("FILE:///sdcard/a.torrent"));
        assertFalse(Utils.isLocalFileUrl("file://host/a.torrent"));
        assertFalse(Utils.isLocalFileUrl(""));
        assertFalse(Utils.isLocalFileUrl(null));
    }

    @Test
    public void browserSendsOnlyDownloadLinksToTheNas() {
        // These five schemes pass in any letter case; a plain http link is refused, and one ftp
        // line among good ones fails the batch.
        assertTrue(Utils.isValidDownloadUrls("magnet:?xt=1\nED2K://|file|a|1|abc|/\nthunder://x\nflashget://y\nqqdl://z"));
        assertFalse(Utils.isValidDownloadUrls("http://example.com/a.iso"));
        assertFalse(Utils.isValidDownloadUrls("magnet:?xt=1\nftp://h/a"));
    }

    @Test
    public void uploadedFilesMustBeTorrentOrNzb() {
        // The extension must end the name: a space before it is fine, .torrent.txt fails, and null
        // or empty names give false.
        assertTrue(Utils.isValidTorrentFile("a b.torrent"));
        assertFalse(Utils.isValidTorrentFile("a.torrent.txt"));
        assertFalse(Utils.isValidTorrentFile(null));
        assertTrue(Utils.isValidNzbFile("a.nzb"));
        assertFalse(Utils.isValidNzbFile(""));
        // Either of the two upload types passes, while .zip is refused.
        assertTrue(Utils.isValidDownloadStationFile("a.nzb"));
        assertTrue(Utils.isValidDownloadStationFile("a.torrent"));
        assertFalse(Utils.isValidDownloadStationFile("a.zip"));
    }

    @Test
    public void folderNamesRefuseEmptyPathsAndReservedNames() {
        // Inner spaces pass, and so do leading and trailing ones.
        assertTrue(Utils.isValidFolderName("Movies 2024"));
        assertTrue(Utils.isValidFolderName("  padded  "));
        // Rejected: empty or blank names, a slash or colon, the . and .. entries, @eaDir, and
        // names such as .hidden and _tmp; the name is the assert message, so a failure shows which
        // one slipped through.
        for (String bad : new String[]{"", "   ", "a/b", "a:b", ".", "..", "@eaDir", ".hidden", "_tmp"}) {
            assertFalse(bad, Utils.isValidFolderName(bad));
        }
    }

    @Test
    public void sizesScaleByKibiUpToThreeDigits() {
        // Values stay in KB below 1000 of a unit, even under 1 KB: 500 / 1024 = 0.488 shows as
        // 0.49 KB, and 999 KB stays in KB.
        assertEquals("0.49 KB", Utils.byteCountToDisplaySize(500));
        assertEquals("999.00 KB", Utils.byteCountToDisplaySize(999 * 1024));
        // At 1000 KB the value would need four digits, so it moves up a unit: 1000 / 1024 = 0.977
        // gives 0.98 MB, and 1536000 / 1048576 = 1.465 gives 1.46 MB.
        assertEquals("0.98 MB", Utils.byteCountToDisplaySize(1000 * 1024));
        assertEquals("1.46 MB", Utils.byteCountToDisplaySize(1536000));
        assertEquals("5.00 GB", Utils.byteCountToDisplaySize(5L << 30));
        // The second argument sets the decimals, two by default: 1536 / 1024 = 1.5 becomes 1.500
        // KB.
        assertEquals("1.500 KB", Utils.byteCountToDisplaySize(1536, 3));
    }

    @Test
    public void progressAndTimeLeftFollowTheTransfer() {
        // 50 of 200 is 0.25; a total of 0 gives 0 instead of failing on a division by zero.
        assertEquals(0.25, Utils.getProgress(50, 200), 1e-9);
        assertEquals(0, Utils.getProgress(5, 0), 1e-9);

        // Time left is (total minus done) divided by speed: 5120 / 1000 = 5.12 shows as 5 s.
        assertEquals("5 s", Utils.getTimeLeftString(0, 5120, 1000));
        // 3599 s shows as minutes and seconds; once hours appear the seconds drop, so 3661 s is 1
        // h 1 m, and with days 90061 s is 1 d 1 h 1 m.
        assertEquals("59 m 59 s", Utils.getTimeLeftString(1000, 1000 + 3599L * 512, 512));
        assertEquals("1 h 1 m", Utils.getTimeLeftString(0, 3661L * 600, 600));
        assertEquals("1 d 1 h 1 m", Utils.getTimeLeftString(0, 90061L * 1024, 1024));
        // A speed of 511 gives null, although the same 5120 left would take about 10 s, while a
        // speed of 512 in the case above gives a time.
        assertNull(Utils.getTimeLeftString(0, 5120, 511));
    }

    /**
     * Compares the string id and colour id as one Pair, with the status and error as the message
     * so that a failing case is named.
     */
    private static void status(int text, int colour, TaskStatus status, String error) {
        Pair<Integer, Integer> shown = Utils.getStatusResId(status, error);
        assertEquals(status + " " + error, Pair.create(text, colour), shown);
    }

    @Test
    public void statusTextAndColourFollowTheStatusAndItsError() {
        // Without an error, each status has its own text and colour; seeding uses the grey of task
        // details.
        status(R.string.str_download_task_downloading, R.color.downloading_green, TaskStatus.TASK_STATUS_DWONLOADING, null);
        status(R.string.str_download_task_waiting, R.color.wait_yellow, TaskStatus.TASK_STATUS_WAITING, null);
        status(R.string.str_download_task_finished, R.color.finished_blue, TaskStatus.TASK_STATUS_FINISHED, null);
        status(R.string.str_download_task_seeding, R.color.task_detail_value_gray, TaskStatus.TASK_STATUS_SEEDING, null);
        status(R.string.str_download_task_captcha_needed, R.color.wait_yellow, TaskStatus.TASK_STATUS_CAPTCHA_NEED, null);
        // A known error string picks its own text in red, as BROKEN_LINK, disk_full and
        // extract_failed_wrong_password show.
        status(R.string.str_download_task_broken_link, R.color.error_red, TaskStatus.TASK_STATUS_ERROR, "BROKEN_LINK");
        status(R.string.str_download_task_disk_full, R.color.error_red, TaskStatus.TASK_STATUS_ERROR, "disk_full");
        status(R.string.str_download_error_extract_fail, R.color.error_red, TaskStatus.TASK_STATUS_ERROR, "extract_failed_wrong_password");
        // The error string decides even when the status is not TASK_STATUS_ERROR: an unknown
        // status with timeout shows the timeout text in red.
        status(R.string.str_download_task_timeout, R.color.error_red, TaskStatus.TASK_STATUS_UNKNOWN, "timeout");
        // An unrecognised error string, or none at all, falls back to the general error text.
        status(R.string.str_download_task_error, R.color.error_red, TaskStatus.TASK_STATUS_ERROR, "no_such_error");
        status(R.string.str_download_task_error, R.color.error_red, TaskStatus.TASK_STATUS_ERROR, null);
    }

    @Test
    public void chosenVersionIsTheHighestOfferedWithinTheServersMaximum() {
        int[] auth = {1, 4, 5, 6};
        int[] chosen = new int[8];
        for (int max = 0; max < 8; max++) {
            chosen[max] = Utils.getSupportedVersion(auth, max);
        }
        // The result is the highest offered version not above the maximum, and 1 when none fits:
        // maxima 0 to 3 give 1, maxima 4 to 6 give themselves, and 7 gives 6.
        assertEquals("[1, 1, 1, 1, 4, 5, 6, 6]", java.util.Arrays.toString(chosen));
        // The order of the offered list does not matter, and 1 comes back even when 1 is not
        // offered, as {4, 5} with maximum 3 shows.
        assertEquals(5, Utils.getSupportedVersion(new int[]{6, 1, 5, 4}, 5));
        assertEquals(1, Utils.getSupportedVersion(new int[]{4, 5}, 3));
    }
}
