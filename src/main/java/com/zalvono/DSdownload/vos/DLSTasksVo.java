/*
 * Holds the tasks array that the DLSTaskListVo and DLSTaskInfoVo replies carry in data.
 */
package com.zalvono.DSdownload.vos;

public class DLSTasksVo {
    private DLSTaskVo[] tasks;

    public DLSTaskVo[] getTasks() {
        return tasks;
    }
}
