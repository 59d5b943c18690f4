/*
 * Signs in with the relay address taken from a system property, then moves that property to
 * another address of the same NAS and sends a connectivity broadcast. It then checks that the one
 * session id is kept under both the new URL and the login URL, and that the task list still fills
 * using it.
 */
package com.zalvono.DSdownload.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.zalvono.DSdownload.App;
import com.zalvono.DSdownload.AppTest;
import com.zalvono.DSdownload.R;
import com.zalvono.DSdownload.activities.LoginActivity;
import com.zalvono.DSdownload.activities.MainActivity;
import com.zalvono.DSdownload.net.WebAPI;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** A change of network: the app's receiver starts its service, which carries the session over to the relay's new address. */
public class ConnectivityTest extends AppTest {
    private static final String RELAY = "sylib.relay.standin";

    @After
    public void forgetRelay() {
        // System properties outlive a test, so the relay setting is cleared even after a failure.
        System.clearProperty(RELAY);
    }

    @Test
    public void sessionFollowsTheRelayToItsNewAddress() throws IOException {
        System.setProperty(RELAY, "http://" + nasAddress());
        pastFirstRun();
        launch();
        typeSignIn(host.waitForTop(LoginActivity.class, 20000), "standin", "admin", "secret");
        MainActivity main = host.waitForTop(MainActivity.class, 20000);
        // Session ids are looked up per URL; this one is stored under the login URL.
        String session = WebAPI.getInstance().getSessionId(App.getLoginDiskStationURL());
        assertNotNull(session);

        // The host runs the service the receiver starts; the relay has moved.
        System.setProperty(RELAY, "http://localhost:" + nas.httpPort());
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.pump(200);
        // The same id must now be found under the new address and still under the login URL.
        assertEquals(session, WebAPI.getInstance().getSessionId(new URL("http://localhost:" + nas.httpPort())));
        assertEquals(session, WebAPI.getInstance().getSessionId(App.getLoginDiskStationURL()));
        // The task is created directly on the NAS with that session, through the older task API; a
        // list reaching one row shows the app still reads tasks after the move.
        new URL("http://" + nasAddress() + "/webapi/DownloadStation/task.cgi?api=SYNO.DownloadStation.Task&version=1"
                + "&method=create&uri=http://example.com/file.iso&_sid=" + session).openStream().close();
        ListView tasks = main.findViewById(R.id.task_list);
        assertTrue(host.waitFor(() -> tasks.getAdapter() != null && tasks.getAdapter().getCount() == 1, 20000));
    }
}
