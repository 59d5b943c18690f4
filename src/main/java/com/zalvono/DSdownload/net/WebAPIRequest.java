/*
 * Builds one call to a server web API. Chained setters collect form parameters and file
 * attachments, then doRequest looks the API name up in WebAPI's table, builds the URL from it,
 * posts with the shared client and returns the response body stream. Requests with files go out as
 * multipart forms and the rest as URL-encoded forms.
 */
package com.zalvono.DSdownload.net;

import android.util.Pair;

import com.zalvono.sylib.syhttp3.SyHttpClient;
import com.zalvono.sylib.syhttp3.requestBody.SyFormEncodingBuilder;
import com.zalvono.sylib.syhttp3.requestBody.SyMultipartBuilder;
import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class WebAPIRequest {
    /**
     * Kept in insertion order, and repeated names are all sent: calling setApiName twice adds two
     * "api" fields.
     */
    private List<BasicKeyValuePair> mParams;
    private List<Pair<String, File>> mFiles;
    /**
     * Taken when the request object is created, so every request shares the one WebAPI instance.
     */
    private WebAPI mWebapi = WebAPI.getInstance();

    public WebAPIRequest() {}

    public WebAPIRequest setApiName(String name) {
        if (mParams == null)
            mParams = new ArrayList<>();

        mParams.add(new BasicKeyValuePair(WebAPI.API, name));
        return this;
    }

    public WebAPIRequest setApiMethod(String method) {
        if (mParams == null)
            mParams = new ArrayList<>();

        mParams.add(new BasicKeyValuePair(WebAPI.METHOD, method));
        return this;
    }

    public WebAPIRequest setApiVersion(int version) {
        if (mParams == null)
            mParams = new ArrayList<>();

        mParams.add(new BasicKeyValuePair(WebAPI.VERSION, Integer.toString(version)));
        return this;
    }

    public WebAPIRequest putParams(List<BasicKeyValuePair> params) {
        if (mParams == null)
            mParams = new ArrayList<>();

        mParams.addAll(params);
        return this;
    }

    public List<BasicKeyValuePair> getParams() {
        return mParams;
    }

    public WebAPIRequest putParam(String paramName, File file) {
        if (mFiles == null) {
            mFiles = new ArrayList<>();
        }

        mFiles.add(new Pair<String, File>(paramName, file));
        return this;
    }

    /**
     * apiName only picks the path; the "api", "method" and "version" fields still have to come
     * from the setters. Throws UnSupportAPIException when the name is unknown.
     */
    public InputStream doRequest(String apiName) throws IOException {
        WebAPI.API api = mWebapi.getKnownAPI(apiName);
        if (api == null) throw new UnSupportAPIException(apiName);

        return connect(api);
    }

    private InputStream connect(WebAPI.API api) throws IOException {
        URL url = mWebapi.getConnectURL(api);
        RequestBody requestBody;

        // Any attached file switches the whole body to multipart.
        if (mFiles != null && mFiles.size() > 0) {
            SyMultipartBuilder builder = new SyMultipartBuilder().type(SyMultipartBuilder.FORM);
            if (mParams != null) {
                // Each parameter becomes its own form-data part named by its key.
                for (Pair<String, String> aParam : mParams) {
                    String key = aParam.first;
                    String content = aParam.second;
                    builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + key + "\""),
                            RequestBody.create(null, content));
                }
            }
            for (Pair<String, File> aFile : mFiles) {
                String key = aFile.first;
                File file = aFile.second;

                // Passes the hash of the file's name, then the parameter name, then the file
                // contents as binary data.
                builder.addFormDataPart(Integer.toString(new HashCodeBuilder().append(file.getName()).toHashCode()), key, RequestBody.create(MediaType.parse("application/octet-stream"), file));
            }
            requestBody = builder.build();
        } else {
            SyFormEncodingBuilder builder = new SyFormEncodingBuilder();
            if (mParams != null) {
                builder.addAll(mParams);
            }
            requestBody = builder.build();
        }

        Request request = new Request.Builder().url(url).post(requestBody).build();
        SyHttpClient client = mWebapi.getHttpClient();
        Response response = client.newCall(request).execute();
        // The caller gets the raw body stream and must close it to free the connection.
        return response.body().byteStream();
    }
}
