/*
 * Holds the numeric code of a failed reply; a missing code reads as 0.
 */
package com.zalvono.DSdownload.vos;

public class ErrorCodeVo {
    private int code;

    public int getCode() {
        return code;
    }
}
