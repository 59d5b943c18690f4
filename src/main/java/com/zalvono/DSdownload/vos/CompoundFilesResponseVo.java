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

    /** The same file entry as a single Task.List get reply's. */
    public static class CompoundFileVo extends DLS2TaskListGetResponseVo.DLS2TaskFileVo {
    }
}
