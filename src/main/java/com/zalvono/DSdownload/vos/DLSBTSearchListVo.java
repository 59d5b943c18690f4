/*
 * Gson reads one poll of a BT search into data, with the finished flag, the running total and an
 * array of items. Each snake_case key reaches its camelCase field only through SerializedName, so
 * changing an annotation breaks the mapping while renaming a field does not.
 */
package com.zalvono.DSdownload.vos;

import com.google.gson.annotations.SerializedName;

/**
 * SYNO.DownloadStation.BTSearch list. total counts every result found so far.
 */
public class DLSBTSearchListVo extends BasicVo {
    private BTSearchListVo data;

    public BTSearchListVo getData() {
        return data;
    }

    public static class BTSearchListVo {
        /**
         * A reply without this key reads as false, the same as a search still running.
         */
        private boolean finished;
        private int total;
        /**
         * items is null when the reply has no items key, so a caller looping over it must check
         * for null first.
         */
        private BTSearchItemVo[] items;

        public boolean isFinished() {
            return finished;
        }

        public int getTotal() {
            return total;
        }

        public BTSearchItemVo[] getItems() {
            return items;
        }
    }

    public static class BTSearchItemVo {
        /**
         * date is kept as the raw string from the reply.
         */
        private String date;
        @SerializedName("download_uri")
        private String downloadUri;
        @SerializedName("external_link")
        private String externalLink;
        private String id;
        /**
         * leechs, peers and seeds are longs, so an absent count reads as 0.
         */
        private long leechs;
        @SerializedName("module_id")
        private String moduleId;
        @SerializedName("module_title")
        private String moduleTitle;
        private long peers;
        private long seeds;
        /**
         * size is a string here, as in the RSS feed items, not a number.
         */
        private String size;
        private String title;

        public String getDate() {
            return date;
        }

        public String getDownloadUri() {
            return downloadUri;
        }

        public String getExternalLink() {
            return externalLink;
        }

        public String getId() {
            return id;
        }

        public long getLeechs() {
            return leechs;
        }

        public String getModuleId() {
            return moduleId;
        }

        public String getModuleTitle() {
            return moduleTitle;
        }

        public long getPeers() {
            return peers;
        }

        public long getSeeds() {
            return seeds;
        }

        public String getSize() {
            return size;
        }

        public String getTitle() {
            return title;
        }
    }
}
