/*
 * Stand-in for the maker's library: encrypts login parameters for the server with its RSA public
 * key (the JDK's RSA/ECB/PKCS1Padding). The plaintext is the UTF-8 form encoding of the pairs in
 * order followed by "<cipher token>=<epoch seconds + time bias>"; the result is one
 * pair, the cipher text field name and the Base64 of the ciphertext.
 */
package com.zalvono.sylib.syhttp3.util;

import android.util.Base64;
import android.util.Log;

import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

public class CgiEncryption {
    private static final String TAG = "CgiEncryption";

    private PublicKey mPublicKey;
    private String mCipherText;
    private String mCipherToken;
    private int mTimeBias;

    /**
     * Takes the Base64 of a DER X.509 SubjectPublicKeyInfo; an unreadable key leaves none set.
     */
    public void setPublicKeyFromB64PKCS(String b64) {
        mPublicKey = null;
        if (b64 == null) {
            return;
        }
        try {
            byte[] der = Base64.decode(b64, Base64.DEFAULT);
            mPublicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "setPublicKeyFromB64PKCS", e);
        }
    }

    public void setCipherText(String cipherText) {
        mCipherText = cipherText;
    }

    public void setCipherToken(String cipherToken) {
        mCipherToken = cipherToken;
    }

    public void setTimeBias(int seconds) {
        mTimeBias = seconds;
    }

    /**
     * Returns a new mutable list; with no public key set, a copy of the given one.
     */
    public List<BasicKeyValuePair> encryptFromParamList(List<BasicKeyValuePair> params) {
        if (mPublicKey == null) {
            return new ArrayList<>(params);
        }
        try {
            StringBuilder plain = new StringBuilder();
            for (BasicKeyValuePair pair : params) {
                appendField(plain, pair.first, pair.second);
            }
            if (mCipherToken != null) {
                appendField(plain, mCipherToken, Long.toString(System.currentTimeMillis() / 1000 + mTimeBias));
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, mPublicKey);
            byte[] encrypted = cipher.doFinal(plain.toString().getBytes("UTF-8"));
            List<BasicKeyValuePair> result = new ArrayList<>();
            result.add(new BasicKeyValuePair(mCipherText, Base64.encodeToString(encrypted, Base64.NO_WRAP)));
            return result;
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    private static void appendField(StringBuilder sb, String key, String value) throws UnsupportedEncodingException {
        if (sb.length() > 0) {
            sb.append('&');
        }
        sb.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }
}
