/*
 * Runs one call to the BTSearch web API and turns its JSON reply into a type the caller chooses.
 * The caller picks a Method, whose wire string becomes the API method, and a reflect Type that
 * Gson uses to build the result. The parameters given to doNetworkAction go into the request
 * unchanged, and the request is sent at version 1. ErrorCode maps a numeric error from a reply to
 * a Common.ErrorInfo, and any unknown number falls back to WEBAPI_ERR_UNKNOWN.
 */
package com.zalvono.DSdownload.net;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.utils.NetworkTask;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.List;

public class DownloadStationBTSearch<T> extends NetworkTask<Void, Void, T> {

    private static final String TAG = DownloadStationBTSearch.class.getSimpleName();

    private static final int API_VERSION = 1;

    /**
     * Each constant carries the exact method string sent to the server, and getValue hands it to
     * setApiMethod. Renaming a constant changes nothing on the wire, but changing its string
     * changes the request.
     */
    public enum Method {
        START("start"),
        LIST("list"),
        GET_CATEGORY("getCategory"),
        CLEAN("clean"),
        GET_MODULE("getModule");

        private final String value;
        Method(String v) {
            value = v;
        }
        public String getValue() {
            return value;
        }
    }

    /**
     * Error codes for BTSearch requests
     */
    public enum ErrorCode {
        WEBAPI_ERR_UNKNOWN(100, Common.ErrorInfo.WEBAPI_ERR_UNKNOWN),
        WEBAPI_ERR_BAD_REQUEST(101, Common.ErrorInfo.WEBAPI_ERR_BAD_REQUEST),
        WEBAPI_ERR_NO_SUCH_API(102, Common.ErrorInfo.WEBAPI_ERR_NO_SUCH_API),
        WEBAPI_ERR_NO_SHCH_METHOD(103, Common.ErrorInfo.WEBAPI_ERR_NO_SHCH_METHOD),
        WEBAPI_ERR_NOT_SUPPORT_VERSION(104, Common.ErrorInfo.WEBAPI_ERR_NOT_SUPPORT_VERSION),
        WEBAPI_ERR_NO_PERMISSION(105, Common.ErrorInfo.WEBAPI_ERR_NO_PERMISSION),
        WEBAPI_ERR_SESSION_TIMEOUT(106, Common.ErrorInfo.WEBAPI_ERR_SESSION_TIMEOUT),
        WEBAPI_ERR_SESSION_INTERRUPT(107, Common.ErrorInfo.WEBAPI_ERR_SESSION_INTERRUPT),
        /**
         * Codes 400 to 405 belong to this API only, while 100 to 107 above are the general web API
         * errors.
         */
        WEBAPI_BTSEARCH_ERR_COMMON(400, Common.ErrorInfo.WEBAPI_BTSEARCH_ERR_COMMON),
        WEBAPI_BTSEARCH_ERR_BAD_REQUEST(401, Common.ErrorInfo.WEBAPI_BTSEARCH_ERR_BAD_REQUEST),
        WEBAPI_BTSEARCH_ERR_PARSE(402, Common.ErrorInfo.WEBAPI_BTSEARCH_ERR_PARSE),
        WEBAPI_BTSEARCH_ERR_GET_CATEGORY(403, Common.ErrorInfo.WEBAPI_BTSEARCH_ERR_GET_CATEGORY),
        WEBAPI_BTSEARCH_ERR_QUERY(404, Common.ErrorInfo.WEBAPI_BTSEARCH_ERR_QUERY),
        WEBAPI_BTSEARCH_ERR_GET_INFO(405, Common.ErrorInfo.WEBAPI_BTSEARCH_ERR_GET_INFO);

        private int errorCode;
        private Common.ErrorInfo errInfo;

        ErrorCode(int errCode, Common.ErrorInfo errInfo) {
            this.errorCode = errCode;
            this.errInfo = errInfo;
        }

        public int getId() {
            return errorCode;
        }

        public Common.ErrorInfo getErrorInfo() {
            return errInfo;
        }

        /**
         * Searches every constant in turn. For example, 402 yields the info of
         * WEBAPI_BTSEARCH_ERR_PARSE, while 999 matches nothing and yields WEBAPI_ERR_UNKNOWN, the
         * same result as code 100.
         */
        public static Common.ErrorInfo fromErrorCode(int errCode) {
            for (ErrorCode code : ErrorCode.values()) {
                if (code.errorCode == errCode) {
                    return code.getErrorInfo();
                }
            }
            return Common.ErrorInfo.WEBAPI_ERR_UNKNOWN;
        }
      }

    private Method method;
    /**
     * Passed straight to Gson, so it may be a generic type, such as one taken from a TypeToken. It
     * must describe T, because the result is returned as T without a check.
     */
    private Type cls;

    @Override
    public void abort() {
        super.abort();
    }

    public DownloadStationBTSearch(Method method, Type cls) {
        this.method = method;
        this.cls = cls;
    }

    @Override
    public T doNetworkAction(List<BasicKeyValuePair> params) throws IOException {
        WebAPIRequest req = new WebAPIRequest();
        req.setApiName("SYNO.DownloadStation.BTSearch").setApiMethod(method.getValue());
        req.setApiVersion(API_VERSION);
        req.putParams(params);

        // Declared outside the try so that finally can close it. It stays null when doRequest
        // throws, and closing the JsonReader also closes the reader and stream beneath it.
        JsonReader reader = null;
        T result;
        try {
            InputStream in = req.doRequest("SYNO.DownloadStation.BTSearch");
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
