/*
 * Stand-in for the maker's library: a java.net.CookieStore kept in memory and persisted in
 * SharedPreferences (one entry per cookie, a JSON text under "name|domain|path"), so cookies
 * survive a restart. A cookie is returned for a URI whose host matches its domain.
 */
package com.zalvono.sylib.syhttp3.cookieStore;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PersistentCookieStore implements CookieStore {
    protected final Context mContext;
    private final SharedPreferences mPrefs;
    private final Map<String, HttpCookie> mCookies = new LinkedHashMap<>();
    private final Map<String, URI> mURIs = new LinkedHashMap<>();
    private final Map<String, Long> mExpiry = new LinkedHashMap<>();

    protected PersistentCookieStore(Context context, String prefsName) {
        mContext = context;
        mPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            String json = entry.getValue() instanceof String ? decode((String) entry.getValue()) : null;
            if (json == null || !load(entry.getKey(), json)) {
                mPrefs.edit().remove(entry.getKey()).apply();
            }
        }
    }

    /** How a cookie's JSON text is kept in the prefs; the plain store keeps it as it is. */
    protected String encode(String json) {
        return json;
    }

    protected String decode(String stored) {
        return stored;
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        if (cookie.getDomain() == null && uri != null) {
            cookie.setDomain(uri.getHost());
        }
        String key = cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
        if (cookie.hasExpired()) {
            remove(key);
            return;
        }
        long expiry = cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000;
        mCookies.put(key, cookie);
        mURIs.put(key, uri);
        mExpiry.put(key, expiry);
        try {
            JSONObject json = new JSONObject()
                    .put("uri", uri == null ? null : uri.toString())
                    .put("name", cookie.getName())
                    .put("value", cookie.getValue())
                    .put("domain", cookie.getDomain())
                    .put("path", cookie.getPath())
                    .put("secure", cookie.getSecure())
                    .put("httpOnly", cookie.isHttpOnly())
                    .put("version", cookie.getVersion())
                    .put("expiry", expiry);
            String stored = encode(json.toString());
            if (stored != null) {
                mPrefs.edit().putString(key, stored).apply();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        List<HttpCookie> result = new ArrayList<>();
        String host = uri.getHost();
        for (Map.Entry<String, HttpCookie> entry : new ArrayList<>(mCookies.entrySet())) {
            HttpCookie cookie = entry.getValue();
            if (isExpired(entry.getKey())) {
                remove(entry.getKey());
            } else if (host != null && (host.equalsIgnoreCase(cookie.getDomain())
                    || HttpCookie.domainMatches(cookie.getDomain(), host))) {
                result.add(cookie);
            }
        }
        return result;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> result = new ArrayList<>();
        for (String key : new ArrayList<>(mCookies.keySet())) {
            if (isExpired(key)) {
                remove(key);
            } else {
                result.add(mCookies.get(key));
            }
        }
        return result;
    }

    @Override
    public synchronized List<URI> getURIs() {
        List<URI> result = new ArrayList<>();
        for (URI uri : mURIs.values()) {
            if (uri != null && !result.contains(uri)) {
                result.add(uri);
            }
        }
        return result;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        return remove(cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath());
    }

    @Override
    public synchronized boolean removeAll() {
        boolean had = !mCookies.isEmpty();
        mCookies.clear();
        mURIs.clear();
        mExpiry.clear();
        mPrefs.edit().clear().apply();
        return had;
    }

    private boolean remove(String key) {
        mURIs.remove(key);
        mExpiry.remove(key);
        mPrefs.edit().remove(key).apply();
        return mCookies.remove(key) != null;
    }

    private boolean isExpired(String key) {
        long expiry = mExpiry.get(key);
        return expiry >= 0 && expiry <= System.currentTimeMillis();
    }

    private boolean load(String key, String text) {
        try {
            JSONObject json = new JSONObject(text);
            long expiry = json.getLong("expiry");
            if (expiry >= 0 && expiry <= System.currentTimeMillis()) {
                return false;
            }
            HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
            cookie.setDomain(json.optString("domain", null));
            cookie.setPath(json.optString("path", null));
            cookie.setSecure(json.getBoolean("secure"));
            cookie.setHttpOnly(json.getBoolean("httpOnly"));
            cookie.setVersion(json.getInt("version"));
            cookie.setMaxAge(expiry < 0 ? -1 : (expiry - System.currentTimeMillis()) / 1000);
            String uri = json.optString("uri", null);
            mCookies.put(key, cookie);
            mURIs.put(key, uri == null ? null : URI.create(uri));
            mExpiry.put(key, expiry);
            return true;
        } catch (JSONException | IllegalArgumentException e) {
            return false;
        }
    }
}
