// Stand-in for the Qxwz RTCM SDK (com.qxwz.sdk), not the real one. Used because no registry here
// serves that SDK. Written from this project's callers only.
package com.qxwz.sdk.configs;

import com.qxwz.sdk.core.IRtcmSDKCallback;

/** Account and callback for RtcmSDKManager.init. */
public final class SDKConfig {

    private final AccountInfo accountInfo;
    private final IRtcmSDKCallback callback;

    private SDKConfig(Builder b) {
        accountInfo = b.accountInfo;
        callback = b.callback;
    }

    public static Builder builder() {
        return new Builder();
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public IRtcmSDKCallback getRtcmSDKCallback() {
        return callback;
    }

    public static final class Builder {
        private AccountInfo accountInfo;
        private IRtcmSDKCallback callback;

        private Builder() {
        }

        public Builder setAccountInfo(AccountInfo accountInfo) {
            this.accountInfo = accountInfo;
            return this;
        }

        public Builder setRtcmSDKCallback(IRtcmSDKCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Accepted and ignored. Typed Object so the stand-in needs no Android classes; callers pass
         * an android.os.Looper. Callbacks are direct calls on the calling thread.
         */
        public Builder setLooper(Object looper) {
            return this;
        }

        public SDKConfig build() {
            return new SDKConfig(this);
        }
    }
}
