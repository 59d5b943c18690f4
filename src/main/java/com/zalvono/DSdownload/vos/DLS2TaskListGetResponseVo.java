/*
 * Gson reads one list's files into data.files. CompoundFilesResponseVo reuses DLS2TaskFileVo for
 * each file of its compound reply, so a field added here reaches both replies.
 */
package com.zalvono.DSdownload.vos;

import java.util.List;

/**
 * SYNO.DownloadStation2.Task.List get: the files of one pending list.
 */
public class DLS2TaskListGetResponseVo extends BasicVo {
    private DLS2TaskFilesVo data;

    public DLS2TaskFilesVo getData() {
        return data;
    }

    public static class DLS2TaskFilesVo {
        private List<DLS2TaskFileVo> files;

        public List<DLS2TaskFileVo> getFiles() {
            return files;
        }
    }

    public static class DLS2TaskFileVo {
        private int index;
        private String name;
        /**
         * size is a long here, unlike the string sizes of the BT file list.
         */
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
