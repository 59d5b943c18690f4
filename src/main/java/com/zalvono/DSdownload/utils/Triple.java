/*
 * Extends Android's Pair with a third final value set alongside the first two.
 */
package com.zalvono.DSdownload.utils;

import android.util.Pair;

public class Triple<T, S, R> extends Pair<T, S> {

    public final R third;
    public Triple(T first, S second, R third) {
        super(first, second);
        this.third = third;
    }
}
