/*
 * Holds the custom permission name as a constant for code references.
 */
package com.zalvono.DSdownload;

public final class Manifest {
    public final static class permission {
        public static final String PERMISSION_HISTORY_DATA = "com.zalvono.PERMISSION_HISTORY_DATA";
    }
}
