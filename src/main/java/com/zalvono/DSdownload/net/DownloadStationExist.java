/*
 * Checks whether the Download Station package answers on the logged-in server by requesting its
 * config path and reporting only the HTTP status code; the body is discarded. The constructor
 * copies protocol, host and port from the login URL and sets up a client with 15-second connect
 * and read timeouts. It throws when no login URL exists yet, so it must be created after one is
 * set.
 */
package com.zalvono.DSdownload.net;

import com.zalvono.DSdownload.App;
import com.zalvono.DSdownload.utils.NetworkTask;
import com.zalvono.DSdownload.utils.Utils;
import com.zalvono.sylib.syhttp3.SyHttpClient;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

/**
 * API for checking download station exist or not.
 */
public class DownloadStationExist extends NetworkTask<Void, Void, Integer> {

    private static final int CONNECTION_TIMEOUT = 15;
    private static final int SOCKET_TIMEOUT = 15;

    private String mHost;
    private int mPort;
    private SyHttpClient mClient;
    private String mProtocol;

    public DownloadStationExist() {
        URL logUrl = App.getLoginDiskStationURL();
        if(logUrl == null) throw new IllegalArgumentException("logUrl == null");
        mProtocol = logUrl.getProtocol();
        mHost = logUrl.getHost();
        mPort = logUrl.getPort();
        mClient = new SyHttpClient();
        mClient.setConnectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS);
        mClient.setReadTimeout(SOCKET_TIMEOUT, TimeUnit.SECONDS);
        // Certificate checking follows the app setting, while fingerprint checking is always off
        // for this client.
        boolean needVerifyCertificate = Utils.needVerifyCertificate(App.getContext());
        mClient.setVerifyCertificate(needVerifyCertificate);
        mClient.setVerifyCertificateFingerprint(false);
    }

    @Override
    public Integer doNetworkAction(List<BasicKeyValuePair> params) throws IOException {
        // A login URL with no explicit port gives getPort of -1, and this URL constructor then
        // falls back to the protocol's default port, such as 443 for https.
        URL url = new URL(mProtocol, mHost, mPort, "/webman/3rdparty/DownloadStation/config");
        Request request = new Request.Builder()
                .url(url)
                .build();
        final Response response = mClient.newCall(request).execute();
        response.close();
        return response.code();
    }

    @Override
    public void onPostSuccess(Integer httpCode) {

    }

    @Override
    public void abort() {
        super.abort();
    }
}
