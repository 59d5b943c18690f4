/*
 * Runs APIInfo query calls through the app's NetworkTask flow and records each listener callback
 * in a shared list, so tests can check which callbacks ran and in what order. Each call is run to
 * FINISHED before anything is asserted, and the NAS is set up without DownloadStation2 so that
 * API's absence can be provoked.
 */
package com.zalvono.DSdownload.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.AsyncTask;

import com.zalvono.DSdownload.App;
import com.zalvono.DSdownload.AppTest;
import com.zalvono.DSdownload.Common.ConnectionInfo;
import com.zalvono.DSdownload.ErrorMsg;
import com.zalvono.DSdownload.utils.NetworkTask;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.DSdownload.vos.BasicVo;
import com.zalvono.DSdownload.vos.QueryVo;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The client's error paths against a NAS without the DownloadStation2 APIs: a call to an API the
 * NAS does not list, a NAS that can't be reached, and a call given up before its reply. (A session
 * the NAS has ended is the forced sign-out of activities.SessionTest.)
 */
public class SessionTest extends AppTest {

    @Override
    protected Properties nasSettings() {
        // Turns off the DownloadStation2 APIs on the NAS these tests use, so its query answer
        // lacks them.
        Properties p = new Properties();
        p.setProperty("nas.ds2", "false");
        return p;
    }

    /** Runs the task as the app does and lets time pass until it has ended. */
    private <T> void run(NetworkTask<Void, Void, T> task, boolean abort) {
        task.execute();
        // The abort comes right after execute, before any reply can arrive.
        if (abort) task.abort();
        assertTrue(host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED, 20000));
        // Pumping after FINISHED lets callbacks posted to the main looper run before the caller
        // reads the list.
        host.pump(100);
    }

    /**
     * The result, the exception or the string finish is appended as each listener fires, so list
     * order is callback order.
     */
    private APIInfo<QueryVo> query(final List<Object> calls) {
        APIInfo<QueryVo> task = new APIInfo<>(APIInfo.Method.QUERY, QueryVo.class);
        task.setParam(new BasicKeyValuePair("query", "all"));
        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<QueryVo>() {
            @Override
            public void onComplete(QueryVo vo) {
                calls.add(vo);
            }
        });
        task.setOnExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                calls.add(e);
            }
        });
        task.setOnFinishListener(new NetworkTask.OnFinishListener() {
            @Override
            public void onFinish() {
                calls.add("finish");
            }
        });
        return task;
    }

    @Test
    public void anAbortedCallReportsNothing() throws Exception {
        App.setLoginDiskStationURL(new URL("http://" + nasAddress()));
        List<Object> calls = new ArrayList<>();
        APIInfo<QueryVo> aborted = query(calls);
        run(aborted, true);
        assertTrue(aborted.isAborted());
        // An aborted call fires none of its listeners, not even finish.
        assertEquals(new ArrayList<>(), calls);

        run(query(calls), false);
        // A good reply gives the result and then finish, with no exception between them.
        assertEquals(2, calls.size());
        assertNull(((QueryVo) calls.get(0)).getError());
        assertEquals("finish", calls.get(1));
    }

    @Test
    public void unlistedApisAndAnUnreachableNasFailWithTheirErrors() throws Exception {
        App.setLoginDiskStationURL(new URL("http://" + nasAddress()));
        List<Object> calls = new ArrayList<>();
        run(query(calls), false);
        assertTrue(calls.get(0) instanceof QueryVo);
        // The query has just filled the API table, and it has no DownloadStation2 entry.
        assertFalse(WebAPI.getInstance().isSupportedDownloadStation2());
        try {
            new DownloadStation2TaskList<BasicVo>(DownloadStation2TaskList.Method.GET, 1, BasicVo.class)
                    .doNetworkAction(new ArrayList<BasicKeyValuePair>());
            fail("a call to an API the NAS does not list");
        } catch (UnSupportAPIException e) {
            // A missing API maps to a session timeout, which Utils treats as a reason to sign out.
            assertEquals(ConnectionInfo.ERR_SESSION_TIMEOUT, ErrorMsg.handleError(e));
            assertTrue(Utils.shouldLogout(ErrorMsg.handleError(e)));
        }

        int closed;
        // Port 0 lets the system pick a free port; the socket closes at the end of the block, so
        // nothing listens there and the connection is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(nas.host()))) {
            closed = s.getLocalPort();
        }
        App.setLoginDiskStationURL(new URL("http", nas.host(), closed, ""));
        calls.clear();
        run(query(calls), false);
        // Failure gives the exception and then finish.
        assertEquals(2, calls.size());
        ConnectionInfo info = ErrorMsg.handleError((Exception) calls.get(0));
        assertEquals(calls.get(0).toString(), ConnectionInfo.ERR_NETWORK, info);
        // Unlike the missing API, a network error keeps the session.
        assertFalse(Utils.shouldLogout(info));
    }
}
