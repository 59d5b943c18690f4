/*
 * Translates a caught exception into a ConnectionInfo error code through a fixed, read-only table
 * keyed by exception class. Network failures map to ERR_NETWORK, timeouts to ERR_SESSION_TIMEOUT,
 * certificate, key and TLS failures to ERR_SSL and fingerprint mismatches to ERR_CERT_FINGERPRINT;
 * anything not in the table falls back to ERR_FAILED_CONNECTION.
 */
package com.zalvono.DSdownload;

import static com.zalvono.DSdownload.Common.ConnectionInfo.ERR_CERT_FINGERPRINT;
import static com.zalvono.DSdownload.Common.ConnectionInfo.ERR_FAILED_CONNECTION;
import static com.zalvono.DSdownload.Common.ConnectionInfo.ERR_NETWORK;
import static com.zalvono.DSdownload.Common.ConnectionInfo.ERR_SESSION_TIMEOUT;
import static com.zalvono.DSdownload.Common.ConnectionInfo.ERR_SSL;

import android.accounts.NetworkErrorException;

import com.zalvono.DSdownload.Common.ConnectionInfo;
import com.zalvono.DSdownload.net.UnSupportAPIException;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

public class ErrorMsg {
    /**
     * Built from an anonymous HashMap subclass whose instance initializer fills it, then wrapped
     * so that any later put throws UnsupportedOperationException.
     */
    public static final Map<Class<?>, ConnectionInfo> exceptionMap = Collections
            .unmodifiableMap(new HashMap<Class<?>, ConnectionInfo>() {
                // Needed because the anonymous subclass inherits Serializable from HashMap.
                private static final long serialVersionUID = -4206573364401739115L;

                {
                    put(ConnectException.class, ERR_NETWORK);
                    put(ConnectionClosedException.class, ERR_FAILED_CONNECTION);
                    put(ConnectTimeoutException.class, ERR_SESSION_TIMEOUT);
                    put(NoHttpResponseException.class, ERR_NETWORK);
                    put(SocketTimeoutException.class, ERR_SESSION_TIMEOUT);
                    put(UnknownHostException.class, ERR_NETWORK);
                    put(NetworkErrorException.class, ERR_NETWORK);
                    // UnSupportAPIException is reported as a session timeout, not as a network
                    // fault.
                    put(UnSupportAPIException.class, ERR_SESSION_TIMEOUT);

                    // SSL error
                    put(CertificateException.class, ERR_SSL);
                    put(SignatureException.class, ERR_SSL);
                    put(NoSuchProviderException.class, ERR_SSL);
                    put(InvalidKeyException.class, ERR_SSL);
                    put(NoSuchAlgorithmException.class, ERR_SSL);
                    // Both the handshake subclass and its SSLException parent are listed because
                    // the lookup matches exact classes only.
                    put(SSLHandshakeException.class, ERR_SSL);
                    put(SSLException.class, ERR_SSL);

                    // Self-defined
                    put(CertificateFingerprintException.class, ERR_CERT_FINGERPRINT);          // Fingerprint error
                }
            });

    public static ConnectionInfo handleError(Exception e) {
        // The lookup uses the exact runtime class, so subclasses are not matched: an
        // SSLPeerUnverifiedException, though an SSLException, yields ERR_FAILED_CONNECTION. e must
        // not be null.
        Class<?> exClass = e.getClass();
        return exceptionMap.containsKey(exClass) ? exceptionMap.get(exClass) : ERR_FAILED_CONNECTION;
    }
}
