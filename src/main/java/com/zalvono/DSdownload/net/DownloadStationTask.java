/*
 * Performs task operations such as list, create, pause or delete through the Task web API and
 * parses each JSON reply into the caller's type. Each instance is fixed to one Method and one
 * version. For CREATE, a file set with setFileUri is attached to the request alongside the
 * caller's parameters. For that file to be sent, setFileUri must be called before doNetworkAction.
 */
package com.zalvono.DSdownload.net;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.DSdownload.utils.NetworkTask;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadStationTask<T> extends NetworkTask<Void, Void, T> {

    public enum Method {
        GET_INFO,
        LIST,
        DELETE,
        PAUSE,
        RESUME,
        CREATE,
        EDIT
    }

    /**
     * Every Method needs an entry here, because doNetworkAction reads this map twice: once for the
     * API method and once to test for create.
     */
    public static final Map<Method, String> methods = Collections.unmodifiableMap(new HashMap<Method, String>() {
        private static final long serialVersionUID = 2554700165376588098L;

    {
            put(Method.GET_INFO, "getinfo");
            put(Method.LIST, "list");
            put(Method.DELETE, "delete");
            put(Method.PAUSE, "pause");
            put(Method.RESUME, "resume");
            put(Method.CREATE, "create");
            put(Method.EDIT, "edit");
        }
    });

    public static final int API_VERSION = 1;
    public static final int API_VERSION_DOWNLOAD_DEST = 2;
    
    private Method method;
    private Type cls;
    private Uri fileUri;
    private int version;
    /**
     * Starts false and becomes true only in setFileUri; nothing resets it.
     */
    private boolean isFileUri;

    public DownloadStationTask(Method method, int version, Type cls) {
        this.method = method;
        this.version = version;
        this.cls = cls;
        isFileUri = false;
    }

    @Override
    public void abort() {
        super.abort();
    }
    
    public void setFileUri(Uri fileUri) {
        isFileUri = true;
        this.fileUri = fileUri;
    }

    @Override
    public T doNetworkAction(List<BasicKeyValuePair> params) throws IOException {
        WebAPIRequest req = new WebAPIRequest();
        req.setApiName("SYNO.DownloadStation.Task").setApiMethod(methods.get(method)).setApiVersion(version);
        req.putParams(params);
        // The file is attached only for create, so for any other method a Uri that has been set is
        // ignored. The file's name becomes the parameter key: a Uri whose path ends in a.torrent
        // adds the key a.torrent.
        if(methods.get(method).equalsIgnoreCase("create") && isFileUri) {
            File torrentFile = new File(fileUri.getPath());
            req.putParam(torrentFile.getName(), torrentFile);
        }

        JsonReader reader = null;
        T result;
        try {
            InputStream in = req.doRequest("SYNO.DownloadStation.Task");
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
