// Stand-in for the Sixents correction SDK (com.sixents.sdk), not the real one. Used because no
// registry here serves that SDK. Written from this project's callers only.
package com.sixents.sdk.base;

import com.lanlanix.stubs.Rtcm1005;
import com.sixents.sdk.conf.SdkConf;

/**
 * Process-wide SDK instance. Callbacks are direct calls on the calling thread.
 *
 * <p>sdkInit returns 0, or -1 when key, secret, device ID or device type is empty; -1 is also sent
 * to the status callback. After sdkStart each GGA is answered through the data callback with a
 * 1005 message and code 0.
 */
public final class SixentsSDKManagerImp {

    private static SixentsSDKManagerImp instance;

    private SdkConf conf;
    private boolean started;

    private SixentsSDKManagerImp() {
    }

    public static synchronized SixentsSDKManagerImp getInstance() {
        if (instance == null) {
            instance = new SixentsSDKManagerImp();
        }
        return instance;
    }

    /** Checks and keeps {@code sdkConf}; returns 0 on success, -1 on empty credentials. */
    public synchronized int sdkInit(SdkConf sdkConf) {
        conf = null;
        started = false;
        if (isEmpty(sdkConf.getKey()) || isEmpty(sdkConf.getSecret())
                || isEmpty(sdkConf.getDevID()) || isEmpty(sdkConf.getDevType())) {
            if (sdkConf.getStatusCallBack() != null) {
                sdkConf.getStatusCallBack().onStatus(-1);
            }
            return -1;
        }
        conf = sdkConf;
        return 0;
    }

    /** Starts answering GGAs. */
    public synchronized void sdkStart() {
        if (conf == null) {
            throw new IllegalStateException("sdkStart without a successful sdkInit");
        }
        started = true;
    }

    /** Answers a GGA with a 1005 message; ignored when not started, without a fix or malformed. */
    public synchronized void sdkSendGGAStr(String gga) {
        if (!started || conf.getDiffDataCallBack() == null) {
            return;
        }
        byte[] rtcm;
        try {
            rtcm = Rtcm1005.fromGga(gga);
        } catch (IllegalArgumentException e) {
            return;
        }
        if (rtcm != null) {
            conf.getDiffDataCallBack().onDiffData(rtcm, 0);
        }
    }

    /** Ends the session; no callbacks after this returns. sdkInit is needed again. */
    public synchronized void sdkFinal() {
        started = false;
        conf = null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
