/*
 * Stand-in for the maker's library: builds a UTF-8 application/x-www-form-urlencoded body from the
 * pairs in order, through okhttp's FormBody.
 */
package com.zalvono.sylib.syhttp3.requestBody;

import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.util.List;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class SyFormEncodingBuilder {
    private final FormBody.Builder mBuilder = new FormBody.Builder();

    public SyFormEncodingBuilder addAll(List<BasicKeyValuePair> params) {
        for (BasicKeyValuePair pair : params) {
            mBuilder.add(pair.first, pair.second);
        }
        return this;
    }

    public RequestBody build() {
        return mBuilder.build();
    }
}
