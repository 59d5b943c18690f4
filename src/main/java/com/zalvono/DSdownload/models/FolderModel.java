package com.zalvono.DSdownload.models;

/**
 * A folder row of the folder browser: the name shown and the absolute path ("/share/sub") it
 * leads to.
 */
public class FolderModel {
    private String name;
    private String path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
