/*
 * Feeds canned query answers into WebAPI's shared table and checks what the rest of the client
 * reads from it. answer turns entries into answer JSON and hands it to setKnownAPIs, as a query
 * reply would. resetKnownAPIs drops the table back to its seeded entry, which shows that a later
 * lookup reloads the last answer. Utils version checks and an APIAuth sign-in against the NAS then
 * run with tables whose maximum versions differ.
 */
package com.zalvono.DSdownload.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.zalvono.DSdownload.App;
import com.zalvono.DSdownload.AppTest;
import com.zalvono.DSdownload.Common.TaskStatus;
import com.zalvono.DSdownload.models.TaskModel;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.vos.LoginVo;
import com.zalvono.DSdownload.vos.QueryVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import org.junit.Before;
import org.junit.Test;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The table of the NAS's APIs every call takes its path from, and the versions chosen from it:
 * the seeded query entry, the server's answer replacing the table and kept in a file for later,
 * the version checks that offer or hide features, and the sign-in version 1/4/5/6.
 */
public class WebAPITest extends AppTest {
    private WebAPI webapi;

    @Before
    public void takeTheTable() {
        // WebAPI is a singleton, so each test starts from whatever table the last one left and
        // sets its own with answer or resetKnownAPIs.
        webapi = WebAPI.getInstance();
    }

    /** A query answer as the NAS sends it; each entry "name:path:min:max". */
    private void answer(String... entries) {
        // For example, "SYNO.API.Info:query.cgi:1:1" becomes
        // {"success":true,"data":{"SYNO.API.Info":{"path":"query.cgi","minVersion":1,"maxVersion":1}}}.
        // A comma goes before every entry but the first, which is found by the opening brace just
        // before it. Fields are split on colons, so a path cannot contain one.
        StringBuilder json = new StringBuilder("{\"success\":true,\"data\":{");
        for (String e : entries) {
            String[] f = e.split(":");
            json.append(json.charAt(json.length() - 1) == '{' ? "" : ",").append(String.format(
                    "\"%s\":{\"path\":\"%s\",\"minVersion\":%s,\"maxVersion\":%s}", f[0], f[1], f[2], f[3]));
        }
        webapi.setKnownAPIs(new Gson().fromJson(json + "}}", QueryVo.class));
    }

    @Test
    public void tableIsSeededThenReplacedByTheAnswerAndReadBackFromItsFile() {
        webapi.resetKnownAPIs();
        WebAPI.API query = webapi.getKnownAPI(WebAPI.API_QUERY);
        assertEquals("query.cgi", query.getPath());
        assertEquals(1, query.getMinVersion());
        assertEquals(1, query.getMaxVersion());
        // The seeded query entry alone still counts as empty.
        assertTrue(webapi.isEmpty());

        answer("SYNO.API.Info:query.cgi:1:1", "SYNO.API.Auth:auth.cgi:1:5",
                "SYNO.DownloadStation.Task:DownloadStation/task.cgi:1:2", "SYNO.DownloadStation2.Task:entry.cgi:1:1");
        assertFalse(webapi.isEmpty());
        assertTrue(webapi.isSupportedDownloadStation2());
        // An Auth maximum of 5 is too low to trust a device; the later answer with maximum 6 turns
        // it on.
        assertFalse(webapi.canSupportTrustDevice());

        webapi.resetKnownAPIs();
        // After a reset only the seeded entry is in memory. Asking for a name not there reads the
        // saved answer back, taking the table from 1 to all 4 entries.
        assertEquals(1, webapi.getKnownAPIs().size());
        assertEquals("DownloadStation/task.cgi", webapi.getKnownAPI(WebAPI.API_DLSTATION_TASK).getPath());
        assertEquals(2, webapi.getKnownAPI(WebAPI.API_DLSTATION_TASK).getMaxVersion());
        assertEquals(4, webapi.getKnownAPIs().size());
        // A name found neither in the table nor in the saved answer gives null.
        assertNull(webapi.getKnownAPI("SYNO.No.Such"));

        answer("SYNO.API.Info:query.cgi:1:1", "SYNO.API.Auth:auth.cgi:1:6", "SYNO.DownloadStation.Task:DownloadStation/task.cgi:1:1");
        assertFalse(webapi.isSupportedDownloadStation2());
        assertTrue(webapi.canSupportTrustDevice());
        webapi.resetKnownAPIs();
        // The newer answer replaced the saved one, so after a reset the DownloadStation2 entry
        // from the first answer is gone.
        assertNull(webapi.getKnownAPI(WebAPI.API_DLSTATION2_TASK));
        assertEquals(1, webapi.getKnownAPI(WebAPI.API_DLSTATION_TASK).getMaxVersion());
    }

    private static TaskModel task(TaskStatus status) {
        TaskModel task = new TaskModel();
        task.setStatusCode(status);
        return task;
    }

    @Test
    public void versionChecksDecideWhetherTheDestinationCanBeChanged() {
        answer("SYNO.DownloadStation.Info:DownloadStation/info.cgi:1:2");
        // A version is supported when it lies in the entry's min..max range, here 1..2. 0 and 3
        // fall outside it, and an API missing from the table is never supported.
        assertTrue(Utils.isSupportedWebAPI(WebAPI.API_DLSTATION_INFO, 1));
        assertTrue(Utils.isSupportedWebAPI(WebAPI.API_DLSTATION_INFO, 2));
        assertFalse(Utils.isSupportedWebAPI(WebAPI.API_DLSTATION_INFO, 3));
        assertFalse(Utils.isSupportedWebAPI(WebAPI.API_DLSTATION_INFO, 0));
        assertFalse(Utils.isSupportedWebAPI(WebAPI.API_CORE_FILE, 1));
        // Editing needs Info version 2 and SYNO.Core.File together: this table lacks Core.File,
        // and the next one has Info only up to version 1.
        assertFalse(Utils.canEditDownloadDestination(task(TaskStatus.TASK_STATUS_DWONLOADING)));

        answer("SYNO.DownloadStation.Info:DownloadStation/info.cgi:1:1", "SYNO.Core.File:entry.cgi:1:1");
        assertFalse(Utils.canEditDownloadDestination(task(TaskStatus.TASK_STATUS_DWONLOADING)));

        answer("SYNO.DownloadStation.Info:DownloadStation/info.cgi:1:2", "SYNO.Core.File:entry.cgi:1:1");
        // With both present, every status allows editing except the four finished-side ones
        // listed.
        for (TaskStatus status : TaskStatus.values()) {
            boolean locked = Arrays.asList(TaskStatus.TASK_STATUS_FINISHED, TaskStatus.TASK_STATUS_FINISHING,
                    TaskStatus.TASK_STATUS_EXTRACTING, TaskStatus.TASK_STATUS_SEEDING).contains(status);
            assertEquals(status.name(), !locked, Utils.canEditDownloadDestination(task(status)));
        }
    }

    @Test
    public void signInVersionFollowsTheServersMaximum() throws Exception {
        URL url = new URL("http://" + nasAddress());
        App.setLoginDiskStationURL(url);
        // Each pass replaces the table, so the sign-in reads that Auth maximum.
        for (int max : new int[]{3, 4, 5, 6}) {
            answer("SYNO.API.Auth:auth.cgi:1:" + max);
            LoginData login = new LoginData();
            login.setUrl(url);
            login.setAccount("otpuser");
            login.setOtpCode("123456");
            login.setEnableDeviceToken(true);
            List<BasicKeyValuePair> params = new ArrayList<>(Arrays.asList(new BasicKeyValuePair("account", "otpuser"),
                    new BasicKeyValuePair("passwd", "secret"), new BasicKeyValuePair("session", "DownloadStation")));
            APIAuth<LoginVo> auth = new APIAuth<>(APIAuth.Method.LOGIN, LoginVo.class);
            auth.setLoginData(login);

            // doNetworkAction adds to params, so the list is built mutable and inspected
            // afterwards.
            LoginVo reply = auth.doNetworkAction(params);
            assertNull(reply.getError());
            assertNull("the code is sent once", login.getOtpCode());
            // The forced-OTP flag follows the Auth maximum and is on from 5.
            assertEquals(max >= 5, auth.suuportOTPforce());
            // Only version 6 asks the NAS to trust this device, and only then does a device id come back.
            assertEquals("v" + max, max >= 6, params.toString().contains("enable_device_token"));
            assertEquals("v" + max, max >= 6, reply.getDID() != null);
        }
    }
}
