/*
 * Gson reads the configured RSS sites into data.sites, each SiteVo holding an id, a title, a url,
 * an updating flag and the last update time; SiteVo is nested inside RSSVo rather than beside it.
 */
package com.zalvono.DSdownload.vos;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * SYNO.DownloadStation.RSS.Site list. last_update is in epoch seconds.
 */
public class DLSRSSSiteListVo extends BasicVo {
    private RSSVo data;

    public RSSVo getData() {
        return data;
    }

    public static class RSSVo {
        private List<SiteVo> sites;

        public List<SiteVo> getSites() {
            return sites;
        }

        public static class SiteVo {
            /**
             * id is an int, so a site without one reads as 0.
             */
            private int id;
            private String title;
            private String url;
            /**
             * is_updating and last_update map through SerializedName; a missing last_update reads
             * as 0.
             */
            @SerializedName("is_updating")
            private boolean isUpdating;
            @SerializedName("last_update")
            private long lastUpdate;

            public int getId() {
                return id;
            }

            public String getTitle() {
                return title;
            }

            public String getUrl() {
                return url;
            }

            public boolean getIsUpdating() {
                return isUpdating;
            }

            public long getLastUpdate() {
                return lastUpdate;
            }
        }
    }
}
