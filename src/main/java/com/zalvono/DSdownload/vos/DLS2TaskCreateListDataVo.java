package com.zalvono.DSdownload.vos;

/**
 * The ids of the file lists still to be chosen from, and of the tasks created at once.
 */
public class DLS2TaskCreateListDataVo {
    private String[] lists;
    private String[] tasks;

    public String[] getLists() {
        return lists;
    }

    public String[] getTasks() {
        return tasks;
    }
}
