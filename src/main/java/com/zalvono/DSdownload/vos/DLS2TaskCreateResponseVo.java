/*
 * Gson fills data with the lists and tasks id arrays; a reply without data leaves getData null.
 */
package com.zalvono.DSdownload.vos;

/**
 * SYNO.DownloadStation2.Task create.
 */
public class DLS2TaskCreateResponseVo extends BasicVo {
    private DLS2TaskCreateListDataVo data;

    public DLS2TaskCreateListDataVo getData() {
        return data;
    }
}
