/*
 * Stand-in for the maker's library: thrown by SyHttpClient when the server's certificate
 * fingerprint differs from the one stored for the host. It is an SSLPeerUnverifiedException (so an
 * IOException) because okhttp then fails the call at once instead of retrying another route.
 */
package com.zalvono.sylib.syhttp3.exceptions;

import javax.net.ssl.SSLPeerUnverifiedException;

public class CertificateFingerprintException extends SSLPeerUnverifiedException {
    private final String mHostname;
    private final String mReceivedFingerprint;

    public CertificateFingerprintException(String hostname, String receivedFingerprint) {
        super("Certificate fingerprint of " + hostname + " changed: " + receivedFingerprint);
        mHostname = hostname;
        mReceivedFingerprint = receivedFingerprint;
    }

    public String getHostname() {
        return mHostname;
    }

    public String getReceivedFingerprint() {
        return mReceivedFingerprint;
    }
}
