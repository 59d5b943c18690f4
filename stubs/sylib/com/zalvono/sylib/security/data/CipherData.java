/*
 * Stand-in for the maker's library (plain stand-in: there is no Android key store here): the
 * result of KeyStoreHelper.encrypt, an IV and its AES ciphertext, stored as Base64 of the two
 * joined.
 */
package com.zalvono.sylib.security.data;

import android.util.Base64;

public class CipherData {
    private final byte[] mIv;
    private final byte[] mCipherText;

    public CipherData(byte[] iv, byte[] cipherText) {
        mIv = iv;
        mCipherText = cipherText;
    }

    public String getEncoded() {
        byte[] all = new byte[mIv.length + mCipherText.length];
        System.arraycopy(mIv, 0, all, 0, mIv.length);
        System.arraycopy(mCipherText, 0, all, mIv.length, mCipherText.length);
        return Base64.encodeToString(all, Base64.NO_WRAP);
    }
}
