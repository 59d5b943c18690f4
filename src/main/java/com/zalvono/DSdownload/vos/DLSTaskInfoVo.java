package com.zalvono.DSdownload.vos;

/**
 * SYNO.DownloadStation.Task getinfo: the same shape as the list reply.
 */
public class DLSTaskInfoVo extends DLSTaskListVo {
}
