/*
 * Runs one call to the Info web API and parses the JSON reply into the type the caller gives. The
 * Method enum selects the wire name through the methods map. The version is set per instance
 * rather than fixed, so a caller can pass API_VERSION, API_VERSION_DOWNLOAD_DEST or any other
 * number straight into the request.
 */
package com.zalvono.DSdownload.net;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.DSdownload.utils.NetworkTask;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadStationInfo<T> extends NetworkTask<Void, Void, T> {

    public enum Method {
        GET_INFO,
        GET_CONFIG,
        SET_SERVER_CONFIG
    }

    public static final int API_VERSION = 1;
    public static final int API_VERSION_DOWNLOAD_DEST = 2;

    /**
     * An anonymous HashMap subclass, filled in its initializer and wrapped so it cannot be
     * changed. Every Method constant needs an entry here, because get returns null for a missing
     * one and that null would become the API method.
     */
    public static final Map<Method, String> methods = Collections.unmodifiableMap(new HashMap<Method, String>() {
        private static final long serialVersionUID = -6032022438296279156L;

    {
            put(Method.GET_INFO, "getinfo");
            put(Method.GET_CONFIG, "getconfig");
            put(Method.SET_SERVER_CONFIG, "setserverconfig");
        }
    });

    private int version;
    private Method method;
    private Type cls;

    @Override
    public void abort() {
        super.abort();
    }

    public DownloadStationInfo(Method method, int version, Type cls) {
        this.method = method;
        this.version = version;
        this.cls = cls;
    }

    @Override
    public T doNetworkAction(List<BasicKeyValuePair> params) throws IOException {
        WebAPIRequest req = new WebAPIRequest();
        req.setApiName("SYNO.DownloadStation.Info").setApiMethod(methods.get(method));
        req.setApiVersion(version);
        req.putParams(params);

        // Closing the JsonReader in finally also closes the response stream, and this happens even
        // when Gson throws while parsing.
        JsonReader reader = null;
        T result;
        try {
            InputStream in = req.doRequest("SYNO.DownloadStation.Info");
            reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

            Gson gson = new Gson();
            result = gson.fromJson(reader, cls);
        } finally {
            if (reader != null)
                reader.close();
        }
        return result;
    }

    @Override
    public void onPostSuccess(T resp) {
        
    }
}
