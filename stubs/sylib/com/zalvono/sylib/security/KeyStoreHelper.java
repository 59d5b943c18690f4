/*
 * Stand-in for the maker's library (plain stand-in: there is no Android key store here). A
 * process-wide singleton that encrypts with AES-GCM under a key the app keeps in its private
 * prefs "sylib_keystore", made on first use.
 */
package com.zalvono.sylib.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.zalvono.sylib.security.data.CipherData;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyStoreHelper {
    private static final String TAG = "KeyStoreHelper";
    private static final String PREFS = "sylib_keystore";
    private static final String KEY_AES = "aes_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static KeyStoreHelper sInstance;

    private final SecretKey mKey;
    private final SecureRandom mRandom = new SecureRandom();

    private KeyStoreHelper(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_AES, null);
        SecretKey key;
        if (stored != null) {
            key = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        } else {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                key = generator.generateKey();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            prefs.edit().putString(KEY_AES, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
        }
        mKey = key;
    }

    public static void initDefaultSingleton(Context context) {
        get(context);
    }

    public static synchronized KeyStoreHelper get(Context context) {
        if (sInstance == null) {
            sInstance = new KeyStoreHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    /**
     * Returns null when encryption fails.
     */
    public synchronized CipherData encrypt(String plainText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            mRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new GCMParameterSpec(128, iv));
            return new CipherData(iv, cipher.doFinal(plainText.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "encrypt", e);
            return null;
        }
    }

    /**
     * Reverses CipherData.getEncoded; returns null when the text isn't ours.
     */
    public synchronized String decrypt(String encoded) {
        try {
            byte[] all = Base64.decode(encoded, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, mKey, new GCMParameterSpec(128, Arrays.copyOf(all, IV_LENGTH)));
            return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "decrypt", e);
            return null;
        }
    }
}
