/*
 * Wraps one Apache HttpClient set up with a user agent, two-minute timeouts, three retries and
 * preemptive Basic authentication. It uses that client to upload a stream with PUT and to download
 * a response body to a file with GET. Both transfers hook the caller's entity so its throttled
 * progress ticks reach the OnProgressUpdate listener, and both report OnProgressFinish with 200
 * after a 2xx reply. Credentials given to setAuthorizationInfo are also written straight into an
 * Authorization header by execute. Passing isInBackground shuts the connection manager down after
 * the transfer, which closes that instance's connections.
 */
package com.zalvono.lib.net;

import com.zalvono.lib.util.Base64;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class ConnectionClient {
	public static final String AUTHORIZATION = "Authorization";
	
	/**
	 * Read only by getDefaultHttpParams, so a change affects only clients built afterwards with
	 * default params.
	 */
	public static int MAX_CONNECTIONS = 100;
	public static String USER_AGENT = "Synology Inc.";

	/**
	 * Set only by setAuthorizationInfo; once true, execute adds the Authorization header to every
	 * request.
	 */
	private boolean mEnabledAuthorization = false;
	private DefaultHttpClient mHttpClient = null;
	private OnProgressUpdate mOnProgressUpdate = null;
	private OnProgressFinish mOnProgressFinish = null;
	
	public ConnectionClient() {
		this(null);
	}

	public ConnectionClient(SchemeRegistry schemeRegistry) {
		this(schemeRegistry, USER_AGENT);
	}

	public ConnectionClient(SchemeRegistry schemeRegistry, String userAgent) {
		this(schemeRegistry, userAgent, null);
	}

	public ConnectionClient(SchemeRegistry schemeRegistry, String userAgent, HttpParams httpParams) {
		mHttpClient = getHttpClient(schemeRegistry, userAgent, httpParams);
		// 120000 ms, or two minutes, is applied to both the connect timeout and the read timeout.
		setConnectionTimeout(120000);
	}

	public static ConnectionClient getClient(SchemeRegistry schemeRegistry) {
		return new ConnectionClient(schemeRegistry, USER_AGENT, null);
	}

	public static ConnectionClient getClient(SchemeRegistry schemeRegistry, HttpParams httpParams) {
		return new ConnectionClient(schemeRegistry, USER_AGENT, httpParams);
	}

	public static ConnectionClient getClient(SchemeRegistry schemeRegistry, String userAgent) {
		return new ConnectionClient(schemeRegistry, userAgent, null);
	}

	public static ConnectionClient getClient(SchemeRegistry schemeRegistry, String userAgent, HttpParams httpParams) {
		return new ConnectionClient(schemeRegistry, userAgent, httpParams);
	}

	public static HttpParams getDefaultHttpParams() {
		HttpParams params = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTIONS);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		return params;
	}

	/**
	 * A params object passed in by the caller is changed in place, because the user agent is
	 * written into it. The connection limit and HTTP/1.1 defaults are applied only when params is
	 * null. With a scheme registry, a ThreadSafeClientConnManager lets the client be shared across
	 * threads; without one, the client picks its own connection manager.
	 */
	private static DefaultHttpClient getHttpClient(SchemeRegistry schemeRegistry, String userAgent, HttpParams httpParams) {
		DefaultHttpClient httpClient = null;
		if (null == httpParams) {
			httpParams = getDefaultHttpParams();
		}
		HttpProtocolParams.setUserAgent(httpParams, userAgent);

		if (null == schemeRegistry) {
			httpClient = new DefaultHttpClient(httpParams);
		} else {
			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
			httpClient = new DefaultHttpClient(manager, httpParams);
		}
		// Retries a failed request up to 3 times, including requests whose bytes were already
		// sent.
		httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));
		// Added at index 0 so it runs first. If credentials exist for the target host and port, a
		// BasicScheme is set before any 401 challenge arrives, which saves a round trip.
		// Credentials stored under ANY_HOST and ANY_PORT by setAuthorizationInfo match every
		// target.
		httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
			@Override
			public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
				AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
				CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
				HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
				// If not auth scheme has been initialized yet
				if (authState.getAuthScheme() == null) {
					AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
					// Obtain credentials matching the target host
					Credentials creds = credsProvider.getCredentials(authScope);
					// If found, generate BasicScheme preemptively
					if (creds != null) {
						authState.setAuthScheme(new BasicScheme());
						authState.setCredentials(creds);
					}
				}
			}
		}, 0);
		return httpClient;
	}

	/**
	 * Sets both the connect timeout and the socket-read timeout, in milliseconds, on the client's
	 * params.
	 */
	public void setConnectionTimeout(int timeout) {
		if (null != mHttpClient) {
			HttpParams httpParams = mHttpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
			HttpConnectionParams.setSoTimeout(httpParams, timeout);
			mHttpClient.setParams(httpParams);
		}
	}

	/**
	 * Does nothing when either value is null, so authorization stays off.
	 */
	public void setAuthorizationInfo(String userName, String password) {
		if (null != userName && null != password) {
			mHttpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials(userName, password));
			mEnabledAuthorization = true;
		}
	}

	public HttpResponse execute(HttpRequestBase httpRequest) throws ClientProtocolException, IOException {
		HttpResponse httpResponse;
		try {
			// The header value is Base64 of user:password, using the platform default charset. For
			// example, user a with password b gives Basic YTpi.
			if (mEnabledAuthorization) {
				Credentials cred = mHttpClient.getCredentialsProvider().getCredentials(AuthScope.ANY);
				String usernamePassword = cred.getUserPrincipal().getName() + ":" + cred.getPassword();
				String encoding = new String(Base64.byteArrayToBase64(usernamePassword.getBytes()));
				httpRequest.setHeader("Authorization", "Basic " + encoding);
			}
			
			httpResponse = mHttpClient.execute(httpRequest);
		} catch (ClientProtocolException e) {
			// Aborting releases the connection held by the failed request before the exception
			// reaches the caller.
			httpRequest.abort();
			throw e;
		} catch (IOException e) {
			httpRequest.abort();			
			throw e;
		}
		return httpResponse;
	}

	public String doPut(final String source, final String destination, NotifierHttpPutEntity entity) throws ConnectionException, IOException, TransferCancelException {
		return doPut(source, destination, entity, false);
	}

	/**
	 * Any status from 200 to 299 counts as success: it is reported to OnProgressFinish as 200, and
	 * the response body is returned as text. Any other status aborts the request and throws
	 * ConnectionException with the code and reason phrase. On that failure path the client is not
	 * released, even when isInBackground is set.
	 */
	public String doPut(final String source, final String destination, NotifierHttpPutEntity entity, boolean isInBackground) throws ConnectionException, IOException, TransferCancelException {
		final HttpPut httpPut = new HttpPut(destination);

		entity.setOnProgressUpdate(new ProgressUpdateListener() {
			@Override
			public void onProgressUpdate(long size, String filePath) {
				if (null != mOnProgressUpdate) {
					mOnProgressUpdate.update(size, filePath);
				}
			}
		});
		
		httpPut.setEntity(entity);

		HttpResponse resp = execute(httpPut);
		StatusLine statusLine = resp.getStatusLine();
		String result;
		if (isGoodResponse(statusLine.getStatusCode())) {
			if (null != mOnProgressFinish) {
				mOnProgressFinish.update(HttpStatus.SC_OK, source);
			}
			
			result = EntityUtils.toString(resp.getEntity());
			if (isInBackground) {
				release();
			}
		} else {
			httpPut.abort();
			throw new ConnectionException("Failed to move from source: " + source + " to destination: " + destination, source, statusLine.getStatusCode(), statusLine.getReasonPhrase());
		}
		return result;
	}

	public String doGet(final String source, String destination, NotifierHttpGetEntity entity) throws ConnectionException, IOException, IllegalStateException, TransferCancelException {
		return doGet(source, destination, entity, false);
	}
	
	/**
	 * The request is sent before the target file name is chosen, and the status is checked only
	 * afterwards. A bad status therefore throws ConnectionException without creating a file. The
	 * method always returns an empty string, because the data goes to the chosen file.
	 */
	public String doGet(final String source, String downloadFilePath, NotifierHttpGetEntity httpGetEntity, boolean isInBackground) throws ConnectionException, IOException, IllegalStateException, TransferCancelException {
		final HttpGet httpGet = new HttpGet(source);
		HttpResponse httpResponse = execute(httpGet);

		// Append "-N" before the extension until the file name is free
		File file = new File(downloadFilePath);
		int numberToAppend = 1;
		// The suffix is always built from the original path, so numbers do not stack. If photo.jpg
		// and photo-1.jpg both exist, the loop tries photo-1.jpg and then photo-2.jpg. A path with
		// no dot gets -1, -2 and so on at its end.
		while (file.exists()) {
			String number = "-" + String.valueOf(numberToAppend++);
			int extDotPos = downloadFilePath.lastIndexOf('.');
			if (-1 != extDotPos) {
				String name = downloadFilePath.substring(0, extDotPos);
				String ext = downloadFilePath.substring(extDotPos);
				name += number;
				file = new File(name + ext);
			} else {
				file = new File(downloadFilePath + number);
			}
		}

		StatusLine statusLine = httpResponse.getStatusLine();
		if (!isGoodResponse(statusLine.getStatusCode())) {
			httpGet.abort();
			throw new ConnectionException("Failed to move from source: " + source + " to destination: " + downloadFilePath, source, statusLine.getStatusCode(), statusLine.getReasonPhrase());
		}

		httpGetEntity.setOnProgressUpdate(new ProgressUpdateListener() {
			@Override
			public void onProgressUpdate(long size, String filePath) {
				if (null != mOnProgressUpdate) {
					mOnProgressUpdate.update(size, filePath);
				}
			}
		});

		try {
			// The finally block releases a background client even when the write fails or is
			// cancelled, unlike doPut.
			httpGetEntity.writeTo(httpResponse.getEntity().getContent(), file);
			if (null != mOnProgressFinish) {
				mOnProgressFinish.update(HttpStatus.SC_OK, source);
			}
		} finally {
			if (isInBackground) {
				release();
			}
		}

		return "";
	}
	
	/**
	 * Add specific auth scope credentials. This interface has well support to auto insert authorization when calling execute().
	 * In host:port authentication, we add auth scope here to guarantee the credentials writed to a specific scope.
	 * @param scope 
	 *          specified auth scope
	 * @param usernamePasswordCredentials
	 *          credentials stored for that scope
	 */ 
	public void setCredentials(AuthScope scope, UsernamePasswordCredentials usernamePasswordCredentials) {
		mHttpClient.getCredentialsProvider().setCredentials(scope, usernamePasswordCredentials);
	}
	
	public Credentials getCredentials(AuthScope authScope) {
		return mHttpClient.getCredentialsProvider().getCredentials(authScope);
	}
	
	/**
	 * Shutdown runs on a new thread so the caller does not block while connections close.
	 * mHttpClient stays set, so any later request goes through the shut-down manager.
	 */
	public void release() {
		if (null != mHttpClient) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					mHttpClient.getConnectionManager().shutdown();
				}
			}).start();
		}
	}

	public void setOnProgressUpdate(OnProgressUpdate onProgressUpdate) {
		mOnProgressUpdate = onProgressUpdate;
	}

	public void setOnProgressFinish(OnProgressFinish onProgressFinish) {
		mOnProgressFinish = onProgressFinish;
	}

	/**
	 * Inclusive 2xx range: 204 passes, while 199 and 300 fail.
	 */
	public static boolean isGoodResponse(final int responseCode) {
		return responseCode >= HttpStatus.SC_OK && responseCode <= 299;
	}

	public interface OnProgressUpdate {
		public void update(long size, String filePath);
	}

	public interface OnProgressFinish {
		public void update(int status, String message);
	}
}
