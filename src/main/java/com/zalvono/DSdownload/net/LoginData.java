package com.zalvono.DSdownload.net;

import java.net.URL;

/**
 * What one login attempt sends: the server URL, the account and its password, and the one-shot
 * OTP code with the "trust this device" choice. The host is the one of the URL set.
 */
public class LoginData {
    private URL url;
    private String account;
    private String password;
    private String otpCode;
    private boolean enableDeviceToken;

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public String getHost() {
        return url == null ? null : url.getHost();
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getOtpCode() {
        return otpCode;
    }

    public void setOtpCode(String otpCode) {
        this.otpCode = otpCode;
    }

    public boolean getEnableDeviceToken() {
        return enableDeviceToken;
    }

    public void setEnableDeviceToken(boolean enableDeviceToken) {
        this.enableDeviceToken = enableDeviceToken;
    }
}
