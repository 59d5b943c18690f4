package com.zalvono.DSdownload.vos;

import com.google.gson.annotations.SerializedName;

/**
 * SYNO.API.Auth login/logout. The device id and the portal flag come in data; a reply without
 * data gives null and false.
 */
public class LoginVo extends BasicVo {
    private LoginDataVo data;

    public String getDID() {
        return data == null ? null : data.did;
    }

    public boolean isPortalPort() {
        return data != null && data.portalPort;
    }

    private static class LoginDataVo {
        private String did;
        @SerializedName("is_portal_port")
        private boolean portalPort;
    }
}
