/*
 * Gson reads the schedule settings into data: one flag for the schedule and one, read from
 * emule_enabled, for eMule. Both read as false when their key is missing.
 */
package com.zalvono.DSdownload.vos;

import com.google.gson.annotations.SerializedName;

/**
 * SYNO.DownloadStation.Schedule getconfig.
 */
public class DLSSchedConfigVo extends BasicVo {
    private ShedConfigVo data;

    public ShedConfigVo getData() {
        return data;
    }

    public static class ShedConfigVo {
        private boolean enabled;
        @SerializedName("emule_enabled")
        private boolean emuleEnabled;

        public boolean getEnabled() {
            return enabled;
        }

        public boolean getEmnuleEnabled() {
            return emuleEnabled;
        }
    }
}
