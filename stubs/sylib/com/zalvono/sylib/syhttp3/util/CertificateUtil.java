/*
 * Stand-in for the maker's library: the accepted certificate fingerprint of each host (SHA-256,
 * upper-case hex pairs joined by ':'), kept in the prefs "sylib_cert_fingerprint" of the context
 * given to SyHttpClient.setContext.
 */
package com.zalvono.sylib.syhttp3.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvono.sylib.syhttp3.SyHttpClient;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;

public class CertificateUtil {
    private static final String PREFS = "sylib_cert_fingerprint";

    public static void putFingerprint(String hostname, String fingerprint) {
        prefs().edit().putString(hostname, fingerprint).commit();
    }

    public static String getFingerprint(String hostname) {
        return prefs().getString(hostname, null);
    }

    public static String fingerprint(Certificate certificate) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences prefs() {
        Context context = SyHttpClient.getContext();
        if (context == null) {
            throw new IllegalStateException("SyHttpClient.setContext has not been called");
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
