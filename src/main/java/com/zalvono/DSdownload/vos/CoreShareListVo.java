/*
 * Unlike the folder listing, data here is a bare JSON array, so Gson maps it straight to a list of
 * ShareVo, each with the share's display text, its spath and its right string.
 */
package com.zalvono.DSdownload.vos;

import java.util.List;

/**
 * SYNO.Core.File list of "/": data is an array of shares.
 */
public class CoreShareListVo extends BasicVo {
    private List<ShareVo> data;

    public List<ShareVo> getData() {
        return data;
    }

    public static class ShareVo {
        private String text;
        private String spath;
        private String right;

        public String getText() {
            return text;
        }

        public String getSPath() {
            return spath;
        }

        public String getRight() {
            return right;
        }
    }
}
