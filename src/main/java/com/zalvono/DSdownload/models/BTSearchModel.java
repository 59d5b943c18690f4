/*
 * Plain holder of one BT search result's fields, with getters and setters; nothing is checked or
 * derived here. The date is kept as the server's string, and the seed, peer and leech counts as
 * longs. BTSearchDetailFragment finds a result by id and hands its downloadUri to the add-task
 * form.
 */
package com.zalvono.DSdownload.models;

/**
 * One BT search result, copied from DLSBTSearchListVo.BTSearchItemVo. Size stays the server's
 * string of bytes.
 */
public class BTSearchModel {
    private String date;
    /**
     * A URI starting with "ed2k" becomes an eMule task when downloaded; any other becomes a normal
     * task.
     */
    private String downloadUri;
    private String externalLink;
    /**
     * The key BTSearchDetailFragment.setItemId compares with equals to find this result in the
     * list.
     */
    private String id;
    private long leechs;
    private String moduleId;
    private String moduleTitle;
    /**
     * Peers and seeds are counts as the server reports them, not computed here.
     */
    private long peers;
    private long seeds;
    private String size;
    private String title;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDownloadUri() {
        return downloadUri;
    }

    public void setDownloadUri(String downloadUri) {
        this.downloadUri = downloadUri;
    }

    public String getExternalLink() {
        return externalLink;
    }

    public void setExternalLink(String externalLink) {
        this.externalLink = externalLink;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLeechs(long leechs) {
        this.leechs = leechs;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getModuleTitle() {
        return moduleTitle;
    }

    public void setModuleTitle(String moduleTitle) {
        this.moduleTitle = moduleTitle;
    }

    public long getPeers() {
        return peers;
    }

    public void setPeers(long peers) {
        this.peers = peers;
    }

    public long getSeeds() {
        return seeds;
    }

    public void setSeeds(long seeds) {
        this.seeds = seeds;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
