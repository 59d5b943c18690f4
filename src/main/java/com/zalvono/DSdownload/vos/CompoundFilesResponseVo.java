package com.zalvono.DSdownload.vos;

import java.util.List;

/**
 * SYNO.Entry.Request compound of DownloadStation2.Task.List get calls: one result per request,
 * in request order.
 */
public class CompoundFilesResponseVo extends BasicVo {
    private CompoundResultVo data;

    public CompoundResultVo getData() {
        return data;
    }

    public static class CompoundResultVo {
        private requestVo[] result;

        public requestVo[] getResult() {
            return result;
        }
    }

    /** One request's own envelope, holding a Task.List get reply. */
    public static class requestVo extends BasicVo {
        private CompoundFilesVo data;

        public CompoundFilesVo getData() {
            return data;
        }
    }

    public static class CompoundFilesVo {
        private String title;
        private List<CompoundFileVo> files;

        public String getTitle() {
            return title;
        }

        public List<CompoundFileVo> getFiles() {
            return files;
        }
    }

    public static class CompoundFileVo {
        private int index;
        private String name;
        private long size;

        public int getIndex() {
            return index;
        }

        public String getName() {
            return name;
        }

        public long getSize() {
            return size;
        }
    }
}
