/*
 * Stand-in for the maker's library (plain stand-in: there is no relay service here): a relay id
 * resolved to the real URL that reaches the server.
 */
package com.zalvono.sylib.syhttp3.relay;

import java.net.URL;

public class RelayRecord {
    private final String mServerId;
    private final URL mRealURL;

    public RelayRecord(String serverId, URL realURL) {
        mServerId = serverId;
        mRealURL = realURL;
    }

    public String getServerId() {
        return mServerId;
    }

    public URL getRealURL() {
        return mRealURL;
    }
}
