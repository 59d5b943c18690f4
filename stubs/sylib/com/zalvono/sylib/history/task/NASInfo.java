/*
 * Stand-in for the maker's library: one NAS found by FindHost, from the address its answer came
 * from and the name and port it told.
 */
package com.zalvono.sylib.history.task;

public class NASInfo {
    private final String mIP;
    private final String mName;
    private final long mAdminPort;

    public NASInfo(String ip, String name, long adminPort) {
        mIP = ip;
        mName = name;
        mAdminPort = adminPort;
    }

    public String getDSIP() {
        return mIP;
    }

    public String getDSName() {
        return mName;
    }

    public long getAdminPort() {
        return mAdminPort;
    }

    public boolean isIPAvailable() {
        return mIP != null && !mIP.isEmpty() && !"0.0.0.0".equals(mIP);
    }
}
