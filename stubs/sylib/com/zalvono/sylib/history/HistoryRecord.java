/*
 * Stand-in for the maker's library: one saved login (host as typed, account, port, password,
 * scheme and service), kept by ShareHistoryManager.
 */
package com.zalvono.sylib.history;

public class HistoryRecord {
    final String mHost;
    final String mAccount;
    final String mThird;
    final int mPort;
    final String mPassword;
    final boolean mIsHttps;
    final ShareHistoryManager.SynoService mService;

    /**
     * A record that names only host and account, e.g. to delete one.
     */
    public HistoryRecord(String host, String account, String third) {
        this(host, account, third, -1, "", false, ShareHistoryManager.SynoService.DSM);
    }

    public HistoryRecord(String host, String account, String third, int port, String password, boolean isHttps,
                         ShareHistoryManager.SynoService service) {
        mHost = host;
        mAccount = account;
        mThird = third;
        mPort = port;
        mPassword = password;
        mIsHttps = isHttps;
        mService = service;
    }

    /**
     * The address as it can be typed again: the host, with ":port" unless the port is the DSM
     * default for the scheme (or none).
     */
    public String getDisplayAddress() {
        int defaultPort = mIsHttps ? ShareHistoryManager.SynoService.DSM.getDefaultHttpsPort()
                : ShareHistoryManager.SynoService.DSM.getDefaultHttpPort();
        if (mPort <= 0 || mPort == defaultPort) {
            return mHost;
        }
        return mHost + ":" + mPort;
    }

    public String getAccount() {
        return mAccount;
    }

    public String getPassword() {
        return mPassword;
    }

    public boolean isHttps() {
        return mIsHttps;
    }

    boolean isSameLogin(HistoryRecord other) {
        return mHost.equalsIgnoreCase(other.mHost) && mAccount.equals(other.mAccount);
    }
}
