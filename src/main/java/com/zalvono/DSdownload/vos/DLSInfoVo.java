/*
 * Gson reads is_manager into isManager; a missing key reads as false, the same as an explicit
 * false.
 */
package com.zalvono.DSdownload.vos;

import com.google.gson.annotations.SerializedName;

/**
 * SYNO.DownloadStation.Info getinfo.
 */
public class DLSInfoVo extends BasicVo {
    private InfoVo data;

    public InfoVo getData() {
        return data;
    }

    public static class InfoVo {
        @SerializedName("is_manager")
        private boolean isManager;

        public boolean getIsManager() {
            return isManager;
        }
    }
}
