package com.zalvono.DSdownload.vos;

/**
 * SYNO.DownloadStation2.Task.List download: only the error is read.
 */
public class DLS2TaskListDownloadResponseVo extends BasicVo {
}
