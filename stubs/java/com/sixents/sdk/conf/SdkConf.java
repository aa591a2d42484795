// Stand-in for the Sixents correction SDK (com.sixents.sdk), not the real one. Used because no
// registry here serves that SDK. Written from this project's callers only.
package com.sixents.sdk.conf;

import com.sixents.sdk.types.APIType;

/** Credentials and callbacks for SixentsSDKManagerImp.sdkInit, made with {@link SdkConfBuilder}. */
public final class SdkConf {

    /** Receives correction data. */
    public interface DiffDataCallBack {
        void onDiffData(byte[] data, int code);
    }

    /** Receives status codes. */
    public interface StatusCallBack {
        void onStatus(int status);
    }

    private final String key;
    private final String secret;
    private final String devID;
    private final String devType;
    private final DiffDataCallBack diffDataCallBack;
    private final StatusCallBack statusCallBack;

    private SdkConf(SdkConfBuilder b) {
        key = b.key;
        secret = b.secret;
        devID = b.devID;
        devType = b.devType;
        diffDataCallBack = b.diffDataCallBack;
        statusCallBack = b.statusCallBack;
    }

    public String getKey() {
        return key;
    }

    public String getSecret() {
        return secret;
    }

    public String getDevID() {
        return devID;
    }

    public String getDevType() {
        return devType;
    }

    public DiffDataCallBack getDiffDataCallBack() {
        return diffDataCallBack;
    }

    public StatusCallBack getStatusCallBack() {
        return statusCallBack;
    }

    /** Mutable builder: every setter changes this builder and returns it. */
    public static final class SdkConfBuilder {
        private String key;
        private String secret;
        private String devID;
        private String devType;
        private DiffDataCallBack diffDataCallBack;
        private StatusCallBack statusCallBack;

        public SdkConfBuilder() {
        }

        /** Accepted and ignored: the stand-in knows one key type. */
        public SdkConfBuilder keyType(APIType type) {
            return this;
        }

        public SdkConfBuilder key(String key) {
            this.key = key;
            return this;
        }

        public SdkConfBuilder secret(String secret) {
            this.secret = secret;
            return this;
        }

        public SdkConfBuilder devID(String devID) {
            this.devID = devID;
            return this;
        }

        public SdkConfBuilder devType(String devType) {
            this.devType = devType;
            return this;
        }

        /** Accepted and ignored: this stand-in does not connect anywhere. */
        public SdkConfBuilder mountPoint(String mountPoint) {
            return this;
        }

        /** Accepted and ignored: this stand-in does not connect anywhere. */
        public SdkConfBuilder serverPort(int port) {
            return this;
        }

        public SdkConfBuilder diffDataCallBack(DiffDataCallBack callBack) {
            this.diffDataCallBack = callBack;
            return this;
        }

        public SdkConfBuilder statusCallBack(StatusCallBack callBack) {
            this.statusCallBack = callBack;
            return this;
        }

        public SdkConf build() {
            return new SdkConf(this);
        }
    }
}
