// Stand-in for the Sixents correction SDK (com.sixents.sdk), not the real one. Used because no
// registry here serves that SDK. Written from this project's callers only.
package com.sixents.sdk.types;

/** Kind of key in {@link com.sixents.sdk.conf.SdkConf}. */
public enum APIType {
    API_TYPE_AK
}
