/*
 * Queries a server through a local port obtained by hole punching. It first looks up a cached
 * PunchInfo for this server and service in the PunchInfoManager singleton. If none is cached, it
 * launches a HolePunchTask on the AsyncTask thread pool, and that task's listener records or
 * removes the result. In every case a shared volatile flag is raised, and the calling thread polls
 * it once a second before running the parent's HTTP query against 127.0.0.1.
 */
package com.zalvono.lib.relay;

import android.os.AsyncTask;
import android.util.Log;

import com.zalvono.synoholepunch.PunchInfo;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Locale;

import org.json.JSONObject;

public class HolePunchQueryTask extends QueryTask {
    ServerInfo serverInfo;
    RelayManager.ServiceID serviceID;

    /**
     * Written from the listener on another thread and read by the polling loop, hence volatile;
     * both the start and the stop callbacks set it, so the loop ends in either case.
     */
    volatile boolean isPunchFinished = false;
    private int timeout, idleTimeout;

    public HolePunchQueryTask(String protocol, ServerInfo info, RelayManager.ServiceID serviceID, int timeout, int idleTimeout) {
        // The port given here is replaced through setPort when a punch starts or a cached entry is
        // reused.
        super(protocol, "127.0.0.1", 23456);

        this.serverInfo = info;
        this.serviceID = serviceID;
        this.timeout = timeout;
        this.idleTimeout = idleTimeout;
        setType(RelayManager.Connectivity.FROM_QC_EXTERNAL_PUNCH);
    }

    @Override
    protected JSONObject doNetworkAction() throws IOException {
        String serverID = serverInfo.getServerID();
        PunchInfoManager pm = PunchInfoManager.getInstance();
        PunchInfo punchInfo = pm.get(serverID, serviceID);
        if (punchInfo != null) {
            int lport = punchInfo.getTcpPort();
            Log.d("SynoPunch", String.format(Locale.US, "URD reuse: %d", lport));
            // setPort also rebuilds the connection client, so its scheme registry uses the reused
            // local port.
            setPort(lport);
            isPunchFinished = true;
        } else {
            HolePunchTask t = new HolePunchTask(serverInfo, serviceID, timeout, idleTimeout);
            t.setListener(new HolePunchTask.OnHolePunchFinishListener() {
                @Override
                public void onHolePunchStarted(PunchInfo info, int lport) {
                    pm.add(serverID, serviceID, info);
                    setPort(lport);
                    isPunchFinished = true;
                }

                @Override
                public void onHolePunchStopped() {
                    // The port is left unchanged on a stop, so the query after the loop still goes
                    // to whichever port was set before.
                    pm.remove(serverID, serviceID);
                    isPunchFinished = true;
                }
            });
            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // wait for starting punch
        while (!isPunchFinished) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before converting to InterruptedIOException, so
                // callers above doNetworkAction can still see the interruption.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }

        return super.doNetworkAction();
    }

}
