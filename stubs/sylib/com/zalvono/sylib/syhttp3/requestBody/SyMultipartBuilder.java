/*
 * Stand-in for the maker's library: builds a multipart body through okhttp's MultipartBody.
 */
package com.zalvono.sylib.syhttp3.requestBody;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class SyMultipartBuilder {
    public static final MediaType FORM = MultipartBody.FORM;

    private final MultipartBody.Builder mBuilder = new MultipartBody.Builder();

    public SyMultipartBuilder type(MediaType type) {
        mBuilder.setType(type);
        return this;
    }

    public SyMultipartBuilder addPart(Headers headers, RequestBody body) {
        mBuilder.addPart(headers, body);
        return this;
    }

    public SyMultipartBuilder addFormDataPart(String name, String filename, RequestBody body) {
        mBuilder.addFormDataPart(name, filename, body);
        return this;
    }

    public RequestBody build() {
        return mBuilder.build();
    }
}
