/*
 * Gson reads the encryption info into data: a public key, a cipher key, a cipher token and the
 * server time, each snake_case key mapped onto its field through SerializedName.
 */
package com.zalvono.DSdownload.vos;

import com.google.gson.annotations.SerializedName;

/**
 * SYNO.API.Encryption getinfo.
 */
public class EncryptVo extends BasicVo {
    private EncryptInfoVo data;

    public EncryptInfoVo getData() {
        return data;
    }

    public static class EncryptInfoVo {
        @SerializedName("public_key")
        private String publicKey;
        @SerializedName("cipher_key")
        private String cipherKey;
        @SerializedName("cipher_token")
        private String cipherToken;
        /**
         * serverTime is an int, so a missing key reads as 0.
         */
        @SerializedName("server_time")
        private int serverTime;

        public String getPublicKey() {
            return publicKey;
        }

        public String getCipherKey() {
            return cipherKey;
        }

        public String getCipherToken() {
            return cipherToken;
        }

        public int getServerTime() {
            return serverTime;
        }
    }
}
