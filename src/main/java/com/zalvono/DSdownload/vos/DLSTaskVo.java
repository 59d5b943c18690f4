/*
 * Gson reads one download task: its id, type, owner, title, size and status at the top, an
 * optional status_extra block, and an additional block split into detail, transfer and per-file
 * entries. Nested blocks stay null when the reply leaves them out, so a caller reaches detail,
 * transfer or file only after checking both additional and the block itself for null.
 */
package com.zalvono.DSdownload.vos;

import com.google.gson.annotations.SerializedName;

/**
 * One task of SYNO.DownloadStation.Task. Sizes are kept as the strings the models take; Gson
 * reads the JSON numbers into them.
 */
public class DLSTaskVo {
    private String id;
    private String type;
    private String username;
    private String title;
    private String size;
    /**
     * status is kept as the server's string, so callers compare text rather than a numeric code.
     */
    private String status;
    /**
     * Null when the reply has no status_extra object.
     */
    @SerializedName("status_extra")
    private StatusExtraVo statusExtra;
    private AdditionalVo additional;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public String getTitle() {
        return title;
    }

    public String getSize() {
        return size;
    }

    public String getStatus() {
        return status;
    }

    public StatusExtraVo getStatusExtra() {
        return statusExtra;
    }

    public AdditionalVo getAdditional() {
        return additional;
    }

    public static class StatusExtraVo {
        @SerializedName("error_detail")
        private String errorDetail;
        /**
         * unzipProgress is an int, so an absent value reads as 0, the same as no progress.
         */
        @SerializedName("unzip_progress")
        private int unzipProgress;

        public String getErrorDetail() {
            return errorDetail;
        }

        public int getUnzipProgress() {
            return unzipProgress;
        }
    }

    public static class AdditionalVo {
        /**
         * Each of detail, transfer and file is null unless the reply's additional object carries
         * it.
         */
        private DetailVo detail;
        private TransferVo transfer;
        private FileVo[] file;

        public DetailVo getDetail() {
            return detail;
        }

        public TransferVo getTransfer() {
            return transfer;
        }

        public FileVo[] getFile() {
            return file;
        }

        public static class DetailVo {
            private String destination;
            private String priority;
            private String uri;
            /**
             * create_time maps onto this string field; a missing key leaves it null.
             */
            @SerializedName("create_time")
            private String createTime;
            /**
             * Seeder and peer counts are ints; a missing key reads as 0.
             */
            @SerializedName("connected_seeders")
            private int connectedSeeders;
            @SerializedName("total_peers")
            private int totalPeers;

            public String getDestination() {
                return destination;
            }

            public String getPriority() {
                return priority;
            }

            public String getUri() {
                return uri;
            }

            public String getCreateTime() {
                return createTime;
            }

            public int getConnectedSeeders() {
                return connectedSeeders;
            }

            public int getTotalPeers() {
                return totalPeers;
            }
        }

        public static class TransferVo {
            @SerializedName("size_downloaded")
            private String sizeDownloaded;
            @SerializedName("size_uploaded")
            private String sizeUploaded;
            /**
             * Speeds are longs while the transferred sizes are strings, so the two kinds need
             * different handling at the caller.
             */
            @SerializedName("speed_download")
            private long speedDownload;
            @SerializedName("speed_upload")
            private long speedUpload;

            public String getSizeDownloaded() {
                return sizeDownloaded;
            }

            public String getSizeUploaded() {
                return sizeUploaded;
            }

            public long getSpeedDownload() {
                return speedDownload;
            }

            public long getSpeedUpload() {
                return speedUpload;
            }
        }

        /**
         * Each file entry uses the key filename, not name as in the other file lists.
         */
        public static class FileVo {
            private String filename;
            private String priority;
            private String size;
            @SerializedName("size_downloaded")
            private String sizeDownloaded;
            /** Null when the server leaves it out; the caller then keeps the priority. */
            private Boolean wanted;

            public String getFilename() {
                return filename;
            }

            public String getPriority() {
                return priority;
            }

            public String getSize() {
                return size;
            }

            public String getSizeDownloaded() {
                return sizeDownloaded;
            }

            /**
             * Returns the boxed value unchanged, null included; unboxing it straight into a
             * boolean throws a NullPointerException when the key was absent.
             */
            public Boolean isWanted() {
                return wanted;
            }
        }
    }
}
