/*
 * Gson reads the current total speeds into data, with separate download and upload values for the
 * main transfers and for eMule, each mapped from its snake_case key.
 */
package com.zalvono.DSdownload.vos;

import com.google.gson.annotations.SerializedName;

/**
 * SYNO.DownloadStation.Statistic getinfo. Speeds are in bytes per second.
 */
public class DLSStatisticInfoVo extends BasicVo {
    private StatisticVo data;

    public StatisticVo getData() {
        return data;
    }

    public static class StatisticVo {
        /**
         * Speeds are longs, so a missing key reads as 0 and rates beyond the int range still fit.
         */
        @SerializedName("speed_download")
        private long speedDownload;
        @SerializedName("speed_upload")
        private long speedUpload;
        @SerializedName("emule_speed_download")
        private long emuleSpeedDownload;
        @SerializedName("emule_speed_upload")
        private long emuleSpeedUpload;

        public long getSpeedDownload() {
            return speedDownload;
        }

        public long getSpeedUpload() {
            return speedUpload;
        }

        public long getEmuleSpeedDownload() {
            return emuleSpeedDownload;
        }

        public long getEmuleSpeedUpload() {
            return emuleSpeedUpload;
        }
    }
}
