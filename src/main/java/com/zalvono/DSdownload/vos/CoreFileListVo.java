/*
 * Gson fills data.files with one FileVo per entry of the listed folder, each holding its name, its
 * path and its additional permission block. Keys missing from the reply, including additional,
 * leave the matching field null.
 */
package com.zalvono.DSdownload.vos;

import java.util.List;

/**
 * SYNO.Core.File list of a folder.
 */
public class CoreFileListVo extends BasicVo {
    private FilesVo data;

    public FilesVo getData() {
        return data;
    }

    public static class FilesVo {
        private List<FileVo> files;

        public List<FileVo> getFiles() {
            return files;
        }
    }

    public static class FileVo {
        private String name;
        private String path;
        private CoreFileAdditionalVo additional;

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

        public CoreFileAdditionalVo getAdditional() {
            return additional;
        }
    }
}
