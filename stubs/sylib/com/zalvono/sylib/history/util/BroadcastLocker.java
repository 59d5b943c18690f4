/*
 * Stand-in for the maker's library (plain stand-in: no Wi-Fi multicast lock here): a lock whose
 * acquire and release do nothing.
 */
package com.zalvono.sylib.history.util;

public class BroadcastLocker {

    public void acquire() {
    }

    public void release() {
    }
}
