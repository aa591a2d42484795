// Stand-in for the Qxwz RTCM SDK (com.qxwz.sdk), not the real one. Used because no registry here
// serves that SDK. Written from this project's callers only.
package com.qxwz.sdk.core;

import java.util.List;

/** SDK events; see {@link RtcmSDKManager} for the codes this stand-in sends. */
public interface IRtcmSDKCallback {
    void onAuth(int code, List<CapInfo> capInfos);

    void onStart(int code, int id);

    void onStatus(int code);

    void onData(int code, byte[] data);
}
