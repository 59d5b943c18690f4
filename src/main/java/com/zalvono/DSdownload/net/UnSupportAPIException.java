/*
 * Reports an unsupported API as an IOException, so it can pass through methods declared to throw
 * IOException.
 */
package com.zalvono.DSdownload.net;

import java.io.IOException;

public class UnSupportAPIException extends IOException {

    private static final long serialVersionUID = 7252047225635859838L;

    public UnSupportAPIException(String detailMessage) {
        super(detailMessage);
    }
}
