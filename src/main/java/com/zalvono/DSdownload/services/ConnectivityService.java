/*
 * Handles relay notices that a server's real address changed by copying the cookies stored for the
 * old address into WebAPI's cookie store under the new host, so the session carries over to the
 * new address. Every argument, the context and both real URLs must be present, or an
 * IllegalArgumentException is thrown.
 */
package com.zalvono.DSdownload.services;

import android.content.Context;
import android.text.TextUtils;

import com.zalvono.DSdownload.net.WebAPI;
import com.zalvono.sylib.syhttp3.SyHttpClient;
import com.zalvono.sylib.syhttp3.cookieStore.PersistentCookieStore;
import com.zalvono.sylib.syhttp3.relay.RelayRecord;
import com.zalvono.sylib.syhttp3.relay.RelayService;

import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

/**
 * A class to receive message from relay server
 */
public class ConnectivityService extends RelayService {

    private static final String TAG = "ConnectivityService";

    @Override
    public void onConnectivityChanged(String serverId, RelayRecord oldRecord, RelayRecord newRecord) {
        if (TextUtils.isEmpty(serverId)) {
            throw new IllegalArgumentException("serverId is empty");
        }

        if (oldRecord == null) {
            throw new IllegalArgumentException("oldRecord == null");
        }

        if (newRecord == null) {
            throw new IllegalArgumentException("newRecord == null");
        }

        Context context = getApplicationContext();
        if(context == null) {
            throw new IllegalArgumentException("context = null");
        } else {
            // Sets the context on SyHttpClient before the shared cookie store is used.
            SyHttpClient.setContext(context);
            URL oldURL = oldRecord.getRealURL();
            if(oldURL == null) {
                throw new IllegalArgumentException("oldURL == null");
            } else {
                URL newURL = newRecord.getRealURL();
                if(newURL == null) {
                    throw new IllegalArgumentException("newURL == null");
                } else {
                    try {
                        URI oldURI = oldURL.toURI();
                        URI newURI = newURL.toURI();
                        // WebAPI creates this store together with its HTTP client, so that client
                        // must already have been built.
                        PersistentCookieStore cookieStore = WebAPI.getInstance().getCookieStore();
                        final List<HttpCookie> arrCookie = cookieStore.get(oldURI);
                        final String newDomain = newURI.getHost();
                        for (HttpCookie cookie : arrCookie) {
                            // Each copy keeps the name, value, path, version, max age, discard and
                            // secure flags and changes only the domain, e.g. an "id" cookie of the
                            // old host becomes an "id" cookie for newURI's host.
                            final HttpCookie c = new HttpCookie(cookie.getName(), cookie.getValue());
                            c.setDomain(newDomain);
                            c.setPath(cookie.getPath());
                            c.setVersion(cookie.getVersion());
                            c.setMaxAge(cookie.getMaxAge());
                            c.setDiscard(cookie.getDiscard());
                            c.setSecure(cookie.getSecure());
                            cookieStore.add(newURI, c);
                        }
                    } catch (URISyntaxException e) {
                        // A URL that cannot become a URI ends the copy; any cookies already added
                        // stay in the store.
                        e.printStackTrace();
                    }

                }
            }
        }
    }
}
