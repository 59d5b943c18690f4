/*
 * Stand-in for the maker's library (plain stand-in: there is no relay service here): the error of
 * a relay id that can't be resolved, with its error number.
 */
package com.zalvono.sylib.syhttp3.relay;

import java.io.IOException;

public class RelayException extends IOException {
    private final int mErrno;

    public RelayException(int errno, String message) {
        super(message);
        mErrno = errno;
    }

    public int getErrno() {
        return mErrno;
    }
}
