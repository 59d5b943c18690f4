/*
 * Gson reads the files of one BT task into data.items, one DLS2TaskBTFile per file. The snake_case
 * size_downloaded key reaches its camelCase field only through SerializedName.
 */
package com.zalvono.DSdownload.vos;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * SYNO.DownloadStation2.Task.BT.File list. Sizes stay strings; the caller parses them.
 */
public class DLS2TaskBTFileResponseVo extends BasicVo {
    private DLS2TaskBTFiles data;

    public DLS2TaskBTFiles getData() {
        return data;
    }

    public static class DLS2TaskBTFiles {
        private List<DLS2TaskBTFile> items;

        public List<DLS2TaskBTFile> getItems() {
            return items;
        }
    }

    public static class DLS2TaskBTFile {
        /**
         * index is a primitive int, so an entry without it reads as 0, the same as the first file.
         */
        private int index;
        private String name;
        /**
         * A missing size leaves the string null, so the caller's parsing has to handle null as
         * well as digits.
         */
        private String size;
        @SerializedName("size_downloaded")
        private String sizeDownloaded;
        private boolean wanted;
        private String priority;

        public int getIndex() {
            return index;
        }

        public String getName() {
            return name;
        }

        public String getSize() {
            return size;
        }

        public String getSizeDownloaded() {
            return sizeDownloaded;
        }

        public boolean isWanted() {
            return wanted;
        }

        public String getPriority() {
            return priority;
        }
    }
}
