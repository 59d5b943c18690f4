/*
 * An Android service that listens for connectivity-change broadcasts while it exists and asks
 * RelayManager to re-resolve the current server's address after each one. The receiver does
 * nothing when the current connectivity is FROM_IP_DDNS or when protocol, server ID or service ID
 * is missing. Otherwise it installs an OnConnectionAction that builds a pingpong.cgi POST for each
 * address tried. It then forwards the found address, together with the URL in use before the
 * change, to the registered OnConnectionChangedListener.
 */
package com.zalvono.lib.relay;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.net.URL;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;

public class RelayService extends Service {
	private static final String TAG = RelayService.class.getSimpleName();
	
	/**
	 * Set from outside; while it is null, newly found addresses are dropped.
	 */
	private OnConnectionChangedListener mConnectionChangedListener;
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mConnectivityReceiver, intentFilter);
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(mConnectivityReceiver);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
    public void setOnConnectionChangedListener(OnConnectionChangedListener conneChangedListener) {
        this.mConnectionChangedListener = conneChangedListener;
    }
	
	private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
            // The filter admits only this action, and the check also skips any other intent that
            // reaches the receiver.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                final RelayManager relayManager = RelayManager.getInstance(RelayService.this);

                RelayManager.Connectivity connectivity = relayManager.getConnectivity();
                // A connection made through IP or DDNS is left as it is, and no lookup runs for
                // it.
                if (connectivity == RelayManager.Connectivity.FROM_IP_DDNS) {
                	return;
                }
                
                String protocol = relayManager.getProtocol();
                String serverID = relayManager.getServerID();
                RelayManager.ServiceID servicdID = relayManager.getServiceID();
                
                if (TextUtils.isEmpty(protocol) || 
                		TextUtils.isEmpty(serverID) ||
                		servicdID == null) {
                	Log.e(TAG, "empty protocol, serverID, or serviceID");
                	return;
                }

                // Read before the new lookup starts, so the listener receives the URL from before
                // the change alongside the new one.
                final URL origUrl = RelayManager.getConnectedURL(context);
                relayManager.setOnConnectionAction(new RelayManager.OnConnectionAction() {
					@Override
					public HttpPost getQueryDSRequest(String protocol, String ip, int port) {
						String schemeHost;
						
						if (protocol.equalsIgnoreCase("https"))
							schemeHost = "https://" + ip + ":" + String.valueOf(port);
						else
							schemeHost = "http://" + ip + ":" + String.valueOf(port);
			
						String requestUrl = String.format(Locale.ENGLISH, "%s/webman/pingpong.cgi", schemeHost);
		                return new HttpPost(requestUrl);
					}

					@Override
					public int failed(Errno errno) {
						// Every failure returns 0 and triggers no listener call.
						return 0;
					}

					@Override
					public void gotAddress(String serverID, URL newServerUrl,
							RelayManager.Connectivity type) {
                        if (mConnectionChangedListener != null)
                            mConnectionChangedListener.onConnectionChanged(serverID, origUrl, newServerUrl, type);
					}
                });
                // Runs after setOnConnectionAction, so the lookup uses the action installed just
                // above.
                relayManager.getRealAddress(serverID, servicdID);
            }
        }
	};

    /**
     * Receives the server ID, the URL from before the change, the newly found URL and how that URL
     * was reached.
     */
    public interface OnConnectionChangedListener {
		public void onConnectionChanged(String serverID, URL origUrl, URL newUrl, RelayManager.Connectivity type);
	}
}
