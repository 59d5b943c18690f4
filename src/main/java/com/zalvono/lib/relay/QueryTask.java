/*
 * Sends one HTTP POST to a host and port as a NetworkTask and parses the trimmed response body as
 * a JSON object. The request itself comes from the RelayManager.OnConnectionAction listener, which
 * must be set before doNetworkAction runs; this class only supplies protocol, ip and port. The
 * Apache connection client is built lazily with a scheme registry for that protocol and port, and
 * it is rebuilt whenever the port changes.
 */
package com.zalvono.lib.relay;

import android.util.Log;

import com.zalvono.lib.net.ConnectionClient;
import com.zalvono.lib.net.NetworkTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryTask extends NetworkTask<Void, Void, JSONObject> {
	private static final String TAG = QueryTask.class.getSimpleName();
	
	private final String protocol, ip;
	private int port;
	/**
	 * Built on first use by getConnectionClient, or directly by setPort; abort releases it.
	 */
	private ConnectionClient httpClient;
	
    private RelayManager.OnConnectionAction conneActionListener;
    private RelayManager.Connectivity type;

    /**
     * Zero, the default, makes buildConnectionClient leave the client's connection timeout as the
     * client sets it.
     */
    private int timeout;

    private ConnectionClient buildConnectionClient() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Any protocol other than "https" in any letter case, including an unknown string, gets a
        // plain http scheme on the same port.
        if (protocol.equalsIgnoreCase("https"))
            schemeRegistry.register(new Scheme("https",
                    new FakeSocketFactory(), port));
        else
            schemeRegistry.register(new Scheme("http",
                    new PlainSocketFactory(), port));

        httpClient = ConnectionClient.getClient(schemeRegistry);
        if (timeout > 0)
            httpClient.setConnectionTimeout(timeout);

        return httpClient;
    }

	public QueryTask(String protocol, String ip, int port) {
        this.protocol = protocol;
		this.ip = ip;
		this.port = port;
	}

    public String getIP() {return ip;}
    public int getPort() {return port;}

    /**
     * The scheme registry captures the port when it is built, so without this rebuild a client
     * made earlier would keep the old port.
     */
    public void setPort(int port) {
        this.port = port;
        buildConnectionClient();
	}

    public void setTimeout(int timeout) {
        this.timeout = timeout;
        // getConnectionClient may build the client first, which already applies a positive
        // timeout; this call also applies zero or negative values.
        getConnectionClient().setConnectionTimeout(timeout);
    }

    public RelayManager.Connectivity getType() {
        return type;
    }

    public void setType(RelayManager.Connectivity type) {
        this.type = type;
    }

    public void setOnConnectionAction(RelayManager.OnConnectionAction listener) {
        conneActionListener = listener;
    }

    public synchronized ConnectionClient getConnectionClient() {
        if (httpClient == null) buildConnectionClient();
        return httpClient;
    }

    @Override
    public void abort() {
        super.abort();
        // If no client exists yet, getConnectionClient builds one only so that it can be released.
        getConnectionClient().release();
    }

    @Override
	protected JSONObject doNetworkAction() throws IOException {
		try {
            HttpPost httpPost = conneActionListener.getQueryDSRequest(protocol, ip, port);
	        Log.d(TAG, "[getQueryDSRequest] protocol: " + protocol);
	        Log.d(TAG, "[getQueryDSRequest] ip: " + ip);
	        Log.d(TAG, "[getQueryDSRequest] port: " + port);
	        Log.d(TAG, "[getQueryDSRequest] : " + httpPost.getRequestLine());
	        HttpResponse resp = getConnectionClient().execute(httpPost);
	        String jsonString = EntityUtils.toString(resp.getEntity()).trim();
			
			try {
				return new JSONObject(jsonString);
			} catch (JSONException je) {
				// A body that is not a valid JSON object is reported as IOException, so callers
				// handle it like a network failure.
				throw new IOException("JSONException");
			}
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException from building or sending the request, such as an invalid
			// URL passed to HttpPost, is also turned into IOException.
			throw new IOException(e);
		}
	}
}
