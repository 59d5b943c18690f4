/*
 * Gson maps the "additional" object of a SYNO.Core.File list entry onto these nested classes: perm
 * holds acl, and acl holds four booleans that give the caller's rights on that entry.
 */
package com.zalvono.DSdownload.vos;

/**
 * The "perm" block that SYNO.Core.File list adds to each entry.
 */
public class CoreFileAdditionalVo {
    private PermVo perm;

    public PermVo getPerm() {
        return perm;
    }

    public static class PermVo {
        private AclVo acl;

        public AclVo getAcl() {
            return acl;
        }
    }

    public static class AclVo {
        /**
         * Each flag is a primitive boolean, so a key missing from the reply reads as false, the
         * same as a right not granted.
         */
        private boolean append;
        private boolean exec;
        private boolean read;
        private boolean write;

        public boolean isAppend() {
            return append;
        }

        public boolean isExec() {
            return exec;
        }

        public boolean isRead() {
            return read;
        }

        public boolean isWrite() {
            return write;
        }
    }
}
