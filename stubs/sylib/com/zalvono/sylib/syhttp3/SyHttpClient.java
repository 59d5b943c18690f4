/*
 * Stand-in for the maker's library: an HTTP client handing on to okhttp3. It can trust any
 * certificate and host name (setVerifyCertificate(false)), checks the server certificate's
 * fingerprint against the one stored for the host (CertificateUtil; the first one seen is stored),
 * sends and receives cookies through a CookieHandler, and sends a request for a relay id host to
 * the real URL that RelayUtil resolves for it.
 */
package com.zalvono.sylib.syhttp3;

import android.content.Context;

import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;
import com.zalvono.sylib.syhttp3.relay.RelayException;
import com.zalvono.sylib.syhttp3.relay.RelayRecord;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;
import com.zalvono.sylib.syhttp3.util.CertificateUtil;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SyHttpClient {
    /** Error number of a relay id that RelayUtil can't resolve. */
    private static final int ERRNO_NO_RECORD = 4;

    private static Context sContext;

    private long mConnectTimeoutMillis = 10000;
    private long mReadTimeoutMillis = 10000;
    private boolean mVerifyCertificate = true;
    private CookieHandler mCookieHandler;
    private volatile boolean mVerifyCertificateFingerprint = false;
    private OkHttpClient mClient;

    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    public synchronized void setConnectTimeout(long timeout, TimeUnit unit) {
        mConnectTimeoutMillis = unit.toMillis(timeout);
        mClient = null;
    }

    public synchronized void setReadTimeout(long timeout, TimeUnit unit) {
        mReadTimeoutMillis = unit.toMillis(timeout);
        mClient = null;
    }

    public synchronized void setVerifyCertificate(boolean verify) {
        mVerifyCertificate = verify;
        mClient = null;
    }

    public synchronized void setCookieHandler(CookieHandler handler) {
        mCookieHandler = handler;
        mClient = null;
    }

    /**
     * Read again by every request, so it holds from the next call on.
     */
    public void setVerifyCertificateFingerprint(boolean verify) {
        mVerifyCertificateFingerprint = verify;
    }

    public Call newCall(Request request) throws RelayException {
        HttpUrl url = request.url();
        if (RelayUtil.isQuickConnectId(url.host())) {
            RelayRecord record = RelayUtil.getRelayRecord(url.host());
            if (record == null) {
                throw new RelayException(ERRNO_NO_RECORD, "No relay record for " + url.host());
            }
            URL real = record.getRealURL();
            HttpUrl realUrl = url.newBuilder()
                    .scheme(real.getProtocol())
                    .host(real.getHost())
                    .port(real.getPort() > 0 ? real.getPort() : HttpUrl.defaultPort(real.getProtocol()))
                    .build();
            request = request.newBuilder().url(realUrl).build();
        }
        return client().newCall(request);
    }

    private synchronized OkHttpClient client() {
        if (mClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(mConnectTimeoutMillis, TimeUnit.MILLISECONDS)
                    .readTimeout(mReadTimeoutMillis, TimeUnit.MILLISECONDS)
                    .addNetworkInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            checkFingerprint(chain);
                            return chain.proceed(chain.request());
                        }
                    });
            if (mCookieHandler != null) {
                builder.cookieJar(new JavaNetCookieJar(mCookieHandler));
            }
            if (!mVerifyCertificate) {
                X509TrustManager trustAll = new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                };
                try {
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, new TrustManager[]{trustAll}, new SecureRandom());
                    builder.sslSocketFactory(sslContext.getSocketFactory(), trustAll);
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
                builder.hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            }
            mClient = builder.build();
        }
        return mClient;
    }

    /**
     * Runs on the open connection before the request is written, so nothing is sent to a server
     * whose certificate changed.
     */
    private void checkFingerprint(Interceptor.Chain chain) throws IOException {
        Handshake handshake = chain.connection() == null ? null : chain.connection().handshake();
        if (!mVerifyCertificateFingerprint || handshake == null || handshake.peerCertificates().isEmpty()) {
            return;
        }
        String host = chain.request().url().host();
        String received = CertificateUtil.fingerprint(handshake.peerCertificates().get(0));
        String stored = CertificateUtil.getFingerprint(host);
        if (stored == null) {
            CertificateUtil.putFingerprint(host, received);
        } else if (!stored.equalsIgnoreCase(received)) {
            throw new CertificateFingerprintException(host, received);
        }
    }
}
