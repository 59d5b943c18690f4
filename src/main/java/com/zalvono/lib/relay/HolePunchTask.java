/*
 * Runs one hole punch for a server and service on a background thread. It reads the server's UDP
 * punch port and external IP from ServerInfo, builds a PunchInfo with the two timeouts, and starts
 * it with a callback. The callback turns library events into the listener's two calls: a positive
 * local port from URDConnected becomes onHolePunchStarted, while a non-positive port or URDClosed
 * becomes onHolePunchStopped. getServiceTypeFromID maps the service enum to the integer code
 * passed to start.
 */
package com.zalvono.lib.relay;

import android.os.AsyncTask;
import android.util.Log;

import com.zalvono.synoholepunch.PunchInfo;
import com.zalvono.synoholepunch.SynoPunchCallback;

import java.util.Locale;

public class HolePunchTask extends AsyncTask<Void, Void, Void> {

    public interface OnHolePunchFinishListener {
        public void onHolePunchStarted(PunchInfo info, int lport);
        public void onHolePunchStopped();
    }

    private ServerInfo serverInfo;
    private RelayManager.ServiceID serviceID;
    private int timeout, idleTimeout;
    /**
     * Read each time a callback fires, so any event arriving while it is null is dropped without
     * notice.
     */
    private OnHolePunchFinishListener listener;

    public HolePunchTask(ServerInfo info, RelayManager.ServiceID serviceID, int timeout, int idleTimeout) {
        this.serverInfo = info;
        this.serviceID = serviceID;
        this.timeout = timeout;
        this.idleTimeout = idleTimeout;
    }

    public void setListener(OnHolePunchFinishListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.d("SynoPunch", "launch URD");

        ServerInfo.Server server = serverInfo.getServer();
        int udpPort = server.getUdpPunchPort();
        String ip = server.getExternalIP();

        final PunchInfo punchInfo = new PunchInfo(timeout, idleTimeout);
        punchInfo.start(serverInfo.getServerID(), ip, udpPort,
                getServiceTypeFromID(serviceID), new SynoPunchCallback() {
                    @Override
                    public void URDConnected(int lport) {
                        Log.d("SynoPunch", String.format(Locale.US, "URD callback: %d", lport));
                        // Example: lport 34567 gives onHolePunchStarted(punchInfo, 34567), while
                        // lport 0 or -1 gives onHolePunchStopped.
                        if (lport > 0) {
                            if (listener != null)
                                listener.onHolePunchStarted(punchInfo, lport);
                        } else {
                            if (listener != null)
                                listener.onHolePunchStopped();
                        }
                    }

                    @Override
                    public void URDClosed() {
                        Log.d("SynoPunch", "URD finished");
                        // The stop callback takes no arguments, so the listener never receives
                        // this PunchInfo after delete has been called on it.
                        punchInfo.delete();

                        Log.d("SynoPunch", "URD closed");
                        if (listener != null)
                            listener.onHolePunchStopped();
                    }

                    @Override
                    public void URDIdleTimeout(int tcpPort, int udpPort) {
                        // Only logged, with no listener call, so an idle timeout by itself does
                        // not release a query waiting on the finish flag.
                        Log.d("SynoPunch", "URD idleTimeout");
                    }
                });

        return null;
    }

    /**
     * Several IDs share a code: HTTPS, DSM_HTTPS and AUDIO_HTTPS give 2, and DSM and AUDIO_HTTP
     * give 1. Any ID not listed falls to 0. A null id throws NullPointerException at the switch.
     */
    public static int getServiceTypeFromID(RelayManager.ServiceID id) {
        int serviceType;
        switch (id) {
            case HTTPS:
                serviceType = 2;
                break;

            case DSM:
                serviceType = 1;
                break;
            case DSM_HTTPS:
                serviceType = 2;
                break;
            case AUDIO_HTTPS:
                serviceType = 2;
                break;
            case AUDIO_HTTP:
                serviceType = 1;
                break;
            case PHOTO_HTTP:
                serviceType = 3;
                break;
            case PHOTO_HTTPS:
                serviceType = 4;
                break;
            case WEBDAV_HTTP:
                serviceType = 5;
                break;
            case WEBDAVS_HTTPS:
                serviceType = 6;
                break;
            case CLOUDSTATION:
                serviceType = 7;
                break;

            default:
                serviceType = 0;
                break;
        }

        return serviceType;
    }
}
