package com.zalvono.DSdownload.utils;

import java.io.Serializable;

/**
 * Container to ease passing around a tuple of two objects.
 */
public class Pair2<F, S> implements Serializable {

    /**
     * Fields are public and mutable. Serializing works only if the stored values are serializable
     * too.
     */
    private static final long serialVersionUID = -6850468094969222790L;

    /**
     * Constructor for a Pair.
     *
     * @param first the first object in the Pair
     * @param second the second object in the pair
     */
    public Pair2(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F       first;
    public S       second;
}
