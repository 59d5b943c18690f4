/*
 * Runs the list call of the RSS.Feed web API at version 1 and parses its JSON reply with Gson into
 * the type given to the constructor. The single Method constant is turned into its wire string
 * through the methods map. The caller's parameters are added to the request unchanged before it is
 * sent.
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

public class DownloadStationRSSFeed<T> extends NetworkTask<Void, Void, T> {

    public enum Method {
        LIST
    }

    /**
     * A lookup from Method to the string sent as the API method, which cannot be changed after it
     * is built. A constant with no entry here would send null.
     */
    public static final Map<Method, String> methods = Collections.unmodifiableMap(new HashMap<Method, String>() {
        private static final long serialVersionUID = -184244655351713968L;

    {
            put(Method.LIST, "list");
        }
    });

    private static final int API_VERSION = 1;

    private Method method;
    /**
     * The Gson target type. It must describe T, because the result is returned as T without a
     * check.
     */
    private Type cls;

    @Override
    public void abort() {
        super.abort();
    }

    public DownloadStationRSSFeed(Method method, Type cls) {
        this.method = method;
        this.cls = cls;
    }

    @Override
    public T doNetworkAction(List<BasicKeyValuePair> params) throws IOException {
        WebAPIRequest req = new WebAPIRequest();
        req.setApiName("SYNO.DownloadStation.RSS.Feed").setApiMethod(methods.get(method));
        req.setApiVersion(API_VERSION);
        req.putParams(params);

        JsonReader reader = null;
        T result;
        try {
            InputStream in = req.doRequest("SYNO.DownloadStation.RSS.Feed");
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
