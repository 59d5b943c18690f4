/*
 * Gson reads the id of the started search into data.taskid; a reply without data leaves getData
 * null.
 */
package com.zalvono.DSdownload.vos;

/**
 * SYNO.DownloadStation.BTSearch start.
 */
public class DLSBTSearchStartVo extends BasicVo {
    private SearchStartVo data;

    public SearchStartVo getData() {
        return data;
    }

    public static class SearchStartVo {
        private String taskid;

        public String getTaskid() {
            return taskid;
        }
    }
}
