package com.zalvono.DSdownload.vos;

/**
 * The envelope of every Web API reply: {"success":true,"data":{...}} or
 * {"success":false,"error":{"code":N}}. Callers test only getError() for null.
 */
public class BasicVo {
    private boolean success;
    private ErrorCodeVo error;

    public ErrorCodeVo getError() {
        return error;
    }
}
