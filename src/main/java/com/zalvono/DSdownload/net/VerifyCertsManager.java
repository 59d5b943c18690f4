/*
 * Checks certificates by passing them to the platform's default X509 trust manager, and shares one
 * instance obtained through getInstance. If no default trust manager can be built, both check
 * methods reject every certificate and getAcceptedIssuers returns an empty array.
 */
package com.zalvono.DSdownload.net;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Delegate verify logic to the default X509TrustManager implementation.
 * 
 * @see X509TrustManager
 */
public class VerifyCertsManager implements X509TrustManager {

    private X509TrustManager mTrustmanager = null;

    private VerifyCertsManager() {
        if (mTrustmanager == null) {
            try {
                // A factory initialized with a null KeyStore uses the system's default trusted
                // certificates, and its first trust manager is taken as the X509 delegate.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance
                        (TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                mTrustmanager = (X509TrustManager) tmf.getTrustManagers()[0];
            } catch (NoSuchAlgorithmException | KeyStoreException e) {
                // no default trust manager; the delegate stays unset
            }
        }
    }

    private static VerifyCertsManager instance = null;
    /**
     * Double-checked creation: the lock is taken only while no instance exists, and the second
     * null test stops two threads from each building one.
     */
    public static VerifyCertsManager getInstance() {
        if (instance == null) {
            synchronized (VerifyCertsManager.class) {
                if (instance == null) {
                    instance = new VerifyCertsManager();
                }
            }
        }

        return instance;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certificates,
            String authType) throws CertificateException {
        // With no delegate, the certificate is refused rather than accepted.
        if (mTrustmanager == null) {
            throw new CertificateException("No trust manager available");
        }
        mTrustmanager.checkClientTrusted(certificates, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certificates,
            String authType) throws CertificateException {
        if (mTrustmanager == null) {
            throw new CertificateException("No trust manager available");
        }
        mTrustmanager.checkServerTrusted(certificates, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array rather than null when no delegate exists.
        if (mTrustmanager != null) {
            return mTrustmanager.getAcceptedIssuers();
        } else {
            return new X509Certificate[0];
        }
    }
}
