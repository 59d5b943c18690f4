/*
 * data wraps the tasks array in DLSTasksVo, shared with DLSTaskInfoVo.
 */
package com.zalvono.DSdownload.vos;

/**
 * SYNO.DownloadStation.Task list.
 */
public class DLSTaskListVo extends BasicVo {
    private DLSTasksVo data;

    public DLSTasksVo getData() {
        return data;
    }
}
