// Stand-in for the Qxwz RTCM SDK (com.qxwz.sdk), not the real one. Used because no registry here
// serves that SDK. Written from this project's callers only.
package com.qxwz.sdk.configs;

import com.qxwz.sdk.types.KeyType;

/** Account credentials and device identity, checked by RtcmSDKManager.auth. */
public final class AccountInfo {

    private final String key;
    private final String secret;
    private final String deviceId;
    private final String deviceType;

    private AccountInfo(Builder b) {
        key = b.key;
        secret = b.secret;
        deviceId = b.deviceId;
        deviceType = b.deviceType;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getKey() {
        return key;
    }

    public String getSecret() {
        return secret;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public static final class Builder {
        private String key;
        private String secret;
        private String deviceId;
        private String deviceType;

        private Builder() {
        }

        /** Accepted and ignored: the stand-in knows one key type. */
        public Builder setKeyType(KeyType keyType) {
            return this;
        }

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setSecret(String secret) {
            this.secret = secret;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setDeviceType(String deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        public AccountInfo build() {
            return new AccountInfo(this);
        }
    }
}
