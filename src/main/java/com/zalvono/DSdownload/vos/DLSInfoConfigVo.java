/*
 * Gson reads Download Station's settings into data: the per-protocol upload and download limits,
 * the eMule switch and the default destinations. Each snake_case key maps onto a camelCase field
 * through SerializedName, so renaming a field keeps the mapping but changing an annotation breaks
 * it.
 */
package com.zalvono.DSdownload.vos;

import com.google.gson.annotations.SerializedName;

/**
 * SYNO.DownloadStation.Info getconfig. Speed limits are in KB/s.
 */
public class DLSInfoConfigVo extends BasicVo {
    private ConfigVo data;

    public ConfigVo getData() {
        return data;
    }

    public static class ConfigVo {
        /**
         * The limits are primitive ints, so a missing key reads as 0 and cannot be told apart from
         * a limit of 0.
         */
        @SerializedName("bt_max_upload")
        private int btMaxUpload;
        @SerializedName("bt_max_download")
        private int btMaxDownload;
        @SerializedName("http_max_download")
        private int httpMaxDownload;
        @SerializedName("nzb_max_download")
        private int nzbMaxDownload;
        @SerializedName("emule_max_upload")
        private int emuleMaxUpload;
        @SerializedName("emule_max_download")
        private int emuleMaxDownload;
        @SerializedName("emule_enabled")
        private boolean emuleEnabled;
        /**
         * Destinations are strings; a missing key leaves them null.
         */
        @SerializedName("default_destination")
        private String defaultDestination;
        /**
         * This field reads the emule_default_destination key, so its name and the key differ by
         * more than case.
         */
        @SerializedName("emule_default_destination")
        private String emuleDestination;

        public int getBTMaxUpload() {
            return btMaxUpload;
        }

        public int getBTMaxDownload() {
            return btMaxDownload;
        }

        public int getHttpMaxDownload() {
            return httpMaxDownload;
        }

        public int getNzbMaxDownload() {
            return nzbMaxDownload;
        }

        public int getEmuleMaxUpload() {
            return emuleMaxUpload;
        }

        public int getEmuleMaxDownload() {
            return emuleMaxDownload;
        }

        public boolean getEmuleEnabled() {
            return emuleEnabled;
        }

        public String getDefaultDestination() {
            return defaultDestination;
        }

        public String getEmuleDestination() {
            return emuleDestination;
        }
    }
}
