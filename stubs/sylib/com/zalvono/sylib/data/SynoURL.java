/*
 * Stand-in for the maker's library: a server address as typed, "host", "host:port" or
 * "http(s)://host[:port]", and the URL made from it.
 */
package com.zalvono.sylib.data;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class SynoURL {
    private final String mHost;
    private final int mPort;
    private final String mScheme;
    private URL mURL;

    public SynoURL(String address) throws MalformedURLException {
        String text = address == null ? "" : address.trim();
        String lower = text.toLowerCase();
        mScheme = lower.startsWith("https://") ? "https" : lower.startsWith("http://") ? "http" : null;
        if (mScheme == null && text.contains("://")) {
            throw new MalformedURLException("Unsupported scheme: " + address);
        }
        try {
            URI uri = new URI(mScheme == null ? "http://" + text : text);
            mHost = uri.getHost();
            mPort = uri.getPort();
        } catch (URISyntaxException e) {
            throw new MalformedURLException(e.getMessage());
        }
        if (mHost == null || mHost.isEmpty() || mPort == 0 || mPort > 65535) {
            throw new MalformedURLException("Invalid address: " + address);
        }
    }

    /**
     * The URL of the address: its scheme, else https or http; its port, else the alternate port of
     * that scheme. Null when the address is invalid.
     */
    public static SynoURL composeValidURL(String address, boolean https, int httpAltPort, int httpsAltPort) {
        try {
            SynoURL url = new SynoURL(address);
            String scheme = url.mScheme != null ? url.mScheme : (https ? "https" : "http");
            int port = url.mPort > 0 ? url.mPort : ("https".equals(scheme) ? httpsAltPort : httpAltPort);
            url.mURL = new URL(scheme, url.mHost, port, "");
            return url;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public String getOriginalHost() {
        return mHost;
    }

    /**
     * The port typed in the address; negative when none.
     */
    public int getPort() {
        return mPort;
    }

    public URL getURL() {
        return mURL;
    }
}
