// Stand-in for the CMCC correction-service SDK (com.cmcc.sy.hap.sdk), not the real one. Used
// because no registry here serves that SDK. Written from this project's callers only.
package com.cmcc.sy.hap.sdk;

import com.lanlanix.stubs.Rtcm1005;

/**
 * Static SDK facade. Callbacks are direct calls on the thread that called startSdk or sendGGA.
 *
 * <p>Event codes passed to {@link Callback#onEvent}: 1 = correction data in {@code bytes}
 * (subCode 0); -1 = start failure, {@code bytes} empty and {@code subCode} the reason: 3031 empty
 * device ID, 3008 empty user ID, 3002 empty or null user token.
 */
public final class JniLib {

    /** Receives correction data and failures. */
    public interface Callback {
        void onEvent(byte[] bytes, int code, int subCode);
    }

    private static final int EVENT_DATA = 1;
    private static final int EVENT_ERROR = -1;

    private static String deviceId;
    private static String userId;
    private static String userToken;
    private static Callback callback;

    private JniLib() {
    }

    /** Device-only identification; clears any user set by setTimeUserInfo. */
    public static synchronized void setDeviceID(String id) {
        deviceId = id;
        userId = null;
        userToken = null;
    }

    /** User identification; {@code token} may be null (start then fails with 3002). */
    public static synchronized void setTimeUserInfo(String user, String token, String id) {
        userId = user;
        userToken = token;
        deviceId = id;
    }

    /** Accepted and ignored: this stand-in does not connect anywhere. */
    public static synchronized void setServerPort(ServerPortEnum port) {
    }

    /** Accepted and ignored: this stand-in does not connect anywhere. */
    public static synchronized void setMountPoint(String mountPoint) {
    }

    /**
     * Starts with the identification set before. On success later GGAs are answered through
     * {@code cb}; on failure {@code cb} gets one error event and the SDK stays stopped.
     */
    public static synchronized void startSdk(Callback cb) {
        callback = null;
        int subCode = 0;
        if (isEmpty(deviceId)) {
            subCode = 3031;
        } else if (userId != null && userId.isEmpty()) {
            subCode = 3008;
        } else if (userId != null && isEmpty(userToken)) {
            subCode = 3002;
        }
        if (subCode != 0) {
            cb.onEvent(new byte[0], EVENT_ERROR, subCode);
            return;
        }
        callback = cb;
    }

    /** Answers a GGA with a 1005 message for its position; ignored when stopped, without a fix or malformed. */
    public static synchronized void sendGGA(String gga) {
        if (callback == null) {
            return;
        }
        byte[] rtcm;
        try {
            rtcm = Rtcm1005.fromGga(gga);
        } catch (IllegalArgumentException e) {
            return;
        }
        if (rtcm != null) {
            callback.onEvent(rtcm, EVENT_DATA, 0);
        }
    }

    /** Stops; no callbacks after this returns. */
    public static synchronized void stopSdk() {
        callback = null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
