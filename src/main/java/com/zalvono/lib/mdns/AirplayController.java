/*
 * Sends photos over HTTP to a display receiver whose host address and port come from an mDNS
 * service record, and can tell it to stop. sendPhotoToAirplay lazily creates one shared HTTP
 * client and PUTs the image bytes to /photo, registering credentials scoped to that host and port
 * when a password is set. stopPhoto POSTs to /stop through that same client, then shuts its
 * connections down and drops it, so the next send starts with a fresh client. stopPhoto does
 * nothing when no photo has been sent since creation or the last stop.
 */
package com.zalvono.lib.mdns;

import android.os.HandlerThread;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class AirplayController {
	private final static String USERNAME_AIRPLAY = "AirPlay";
	private final static String sAgent = "Synology DSphoto+";
	private final static String sEncoding = "gzip";
	AbstractHttpClient mClient;
	/**
	 * The default of 7000 is always replaced by the constructor with the service record's port.
	 */
	private int mPort = 7000;
	private String mIp;
	private String mPassword = null;
	private String mUser = USERNAME_AIRPLAY;
	HandlerThread mHandlerThread = new HandlerThread("http");

	public AirplayController(MDNSServiceInfo info) {
		mIp = info.getHostAddress();
		mPort = info.getPort();
	}

	public void setPassword(String password) {
		mPassword = password;
	}
	
	public void resetPassword() {
		mPassword = null;
	}

	/**
	 * The client is created only once and kept in mClient, which the callers then use directly.
	 */
	private HttpClient setupClient() {
		if (null == mClient) {
			mClient = new DefaultHttpClient();
		}
		return mClient;
	}

	public boolean sendPhotoToAirplay(byte[] bytes) throws ClientProtocolException, IOException {
		boolean successful = false;
		String url = String.format("http://%s:%d/%s", mIp, mPort, "photo");
		HttpPut put = new HttpPut(url);
		put.setHeader("User-Agent", sAgent);
		put.setHeader("Accept-Encoding", sEncoding);
		setupClient();
		// Credentials are registered again on every send, so a setPassword between sends takes
		// effect. resetPassword only stops new registration; the client keeps the last credentials
		// until stopPhoto discards it.
		if (null != mPassword) {
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(mUser, mPassword);
			mClient.getCredentialsProvider().setCredentials(new AuthScope(mIp, mPort), creds);
		}
		put.setEntity(new ByteArrayEntity(bytes));

		HttpResponse response = mClient.execute(put);
		// The body is consumed so the connection is released for reuse. Success means exactly 200,
		// so any other 2xx status returns false.
		response.getEntity().consumeContent();
		if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode())
			successful = true;

		return successful;
	}

	public void stopPhoto() throws ClientProtocolException, IOException {
		String url = String.format("http://%s:%d/%s", mIp, mPort, "stop");
		HttpPost post = new HttpPost(url);
		if (null != mClient) {
			HttpResponse response = mClient.execute(post);
			response.getEntity().consumeContent();
			mClient.getConnectionManager().shutdown();
			mClient = null;
		}
	}
}
