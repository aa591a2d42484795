// Stand-in for the Qxwz RTCM SDK (com.qxwz.sdk), not the real one. Used because no registry here
// serves that SDK. Written from this project's callers only.
package com.qxwz.sdk.types;

/** Kind of key in {@link com.qxwz.sdk.configs.AccountInfo}. */
public enum KeyType {
    QXWZ_SDK_KEY_TYPE_AK
}
