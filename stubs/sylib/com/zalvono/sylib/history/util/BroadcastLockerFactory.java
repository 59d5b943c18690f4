/*
 * Stand-in for the maker's library (plain stand-in: no Wi-Fi multicast lock here): hands out the
 * no-op BroadcastLocker.
 */
package com.zalvono.sylib.history.util;

import android.content.Context;

public class BroadcastLockerFactory {

    public static BroadcastLocker getMulticastLock(Context context) {
        return new BroadcastLocker();
    }
}
