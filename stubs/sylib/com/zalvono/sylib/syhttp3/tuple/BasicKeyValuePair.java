/*
 * Stand-in for the maker's library: one form parameter, a key and its value, read by the app
 * through Pair's first and second.
 */
package com.zalvono.sylib.syhttp3.tuple;

import android.util.Pair;

public class BasicKeyValuePair extends Pair<String, String> {

    public BasicKeyValuePair(String key, String value) {
        super(key, value);
    }
}
