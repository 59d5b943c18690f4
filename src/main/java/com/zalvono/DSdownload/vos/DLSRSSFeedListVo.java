/*
 * Gson reads the items of one RSS site into data.feeds, an array of FeedVo, each with a title, a
 * size and the two links.
 */
package com.zalvono.DSdownload.vos;

import com.google.gson.annotations.SerializedName;

/**
 * SYNO.DownloadStation.RSS.Feed list: the items of one site. time is in epoch seconds.
 */
public class DLSRSSFeedListVo extends BasicVo {
    private FeedsVo data;

    public FeedsVo getData() {
        return data;
    }

    public static class FeedsVo {
        private FeedVo[] feeds;

        public FeedVo[] getFeeds() {
            return feeds;
        }
    }

    public static class FeedVo {
        /**
         * A missing time reads as 0, the start of the epoch itself.
         */
        private long time;
        private String title;
        /**
         * size stays the raw string of the reply.
         */
        private String size;
        @SerializedName("download_uri")
        private String downloadUri;
        @SerializedName("external_link")
        private String externalLink;

        public long getTime() {
            return time;
        }

        public String getTitle() {
            return title;
        }

        public String getSize() {
            return size;
        }

        /**
         * Returns the value of the download_uri key, mapped onto this field by SerializedName.
         */
        public String getDownladURI() {
            return downloadUri;
        }

        public String getExternalLink() {
            return externalLink;
        }
    }
}
