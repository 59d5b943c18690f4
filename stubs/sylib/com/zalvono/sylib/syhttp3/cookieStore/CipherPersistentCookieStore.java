/*
 * Stand-in for the maker's library: the PersistentCookieStore kept in the prefs "synoCookieStore"
 * with each entry encrypted by KeyStoreHelper.
 */
package com.zalvono.sylib.syhttp3.cookieStore;

import android.content.Context;

import com.zalvono.sylib.security.KeyStoreHelper;
import com.zalvono.sylib.security.data.CipherData;

public class CipherPersistentCookieStore extends PersistentCookieStore {
    private static final String PREFS = "synoCookieStore";

    public CipherPersistentCookieStore(Context context) {
        super(context, PREFS);
    }

    @Override
    protected String encode(String json) {
        return encrypt(mContext, json);
    }

    @Override
    protected String decode(String stored) {
        return KeyStoreHelper.get(mContext).decrypt(stored);
    }

    static String encrypt(Context context, String text) {
        CipherData data = KeyStoreHelper.get(context).encrypt(text);
        return data == null ? null : data.getEncoded();
    }
}
