/*
 * Fetches statistics from the Statistic web API through its one getinfo method at version 1 and
 * parses the JSON reply into the type passed to the constructor. The constructor only stores its
 * arguments, although it declares IOException. doNetworkAction builds the request, adds the
 * caller's parameters, reads the reply as UTF-8 and closes it in finally.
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

public class DownloadStationStatistic<T> extends NetworkTask<Void, Void, T> {

    public enum Method {
        GET_INFO
    }

    /**
     * A map from the single Method constant to its wire string getinfo, which cannot be changed.
     */
    public static final Map<Method, String> methods = Collections.unmodifiableMap(new HashMap<Method, String>() {
        private static final long serialVersionUID = -6032022438296279156L;

    {
            put(Method.GET_INFO, "getinfo");
        }
    });

    private static final int API_VERSION = 1;

    private Method method;
    /**
     * Any Type that Gson accepts, including generic ones. The parsed value is returned as T
     * without a check, so this type must match T.
     */
    private Type cls;

    @Override
    public void abort() {
        super.abort();
    }

    public DownloadStationStatistic(Method method, Type cls) throws IOException {
        this.method = method;
        this.cls = cls;
    }

    @Override
    public T doNetworkAction(List<BasicKeyValuePair> params) throws IOException {
        WebAPIRequest req = new WebAPIRequest();
        req.setApiName("SYNO.DownloadStation.Statistic").setApiMethod(methods.get(method));
        req.setApiVersion(API_VERSION);
        req.putParams(params);

        JsonReader reader = null;
        T result;
        try {
            InputStream in = req.doRequest("SYNO.DownloadStation.Statistic");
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
