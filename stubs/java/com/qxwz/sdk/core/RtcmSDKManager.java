// Stand-in for the Qxwz RTCM SDK (com.qxwz.sdk), not the real one. Used because no registry here
// serves that SDK. Written from this project's callers only.
package com.qxwz.sdk.core;

import com.lanlanix.stubs.Rtcm1005;
import com.qxwz.sdk.configs.AccountInfo;
import com.qxwz.sdk.configs.SDKConfig;

import java.util.ArrayList;

/**
 * Process-wide SDK instance. Callbacks are direct calls on the thread that made the request.
 *
 * <p>Codes sent: onAuth 201 on success, -311 when key or secret is empty, -301 when device ID or
 * device type is empty. onStart 0 on success, -203 when not authenticated. setCoordSys result 0,
 * or -307 when not authenticated. onData code 0 with a 1005 message per GGA once started.
 * onStatus -202 for a GGA that cannot be parsed.
 */
public final class RtcmSDKManager {

    /** Result of {@link #setCoordSys}. */
    public interface SetCoordSysCallback {
        void onResult(int code);
    }

    private static RtcmSDKManager instance;

    private SDKConfig config;
    private boolean authenticated;
    /** ID of the started stream, or null when none runs. */
    private Integer streamId;

    private RtcmSDKManager() {
    }

    /** Context is typed Object so the stand-in needs no Android classes; it is not used. */
    public static synchronized RtcmSDKManager getInstance(Object context) {
        if (instance == null) {
            instance = new RtcmSDKManager();
        }
        return instance;
    }

    /** Stores the config; any earlier authentication and stream are dropped. */
    public synchronized void init(SDKConfig sdkConfig) {
        config = sdkConfig;
        authenticated = false;
        streamId = null;
    }

    /** Checks the account from init and reports through onAuth. */
    public synchronized void auth() {
        if (config == null) {
            throw new IllegalStateException("auth before init");
        }
        AccountInfo a = config.getAccountInfo();
        int code;
        // The account is only checked for empty fields, and nothing goes to a server, whereas the
        // real SDK authenticates with its service.
        if (a == null || isEmpty(a.getKey()) || isEmpty(a.getSecret())) {
            code = -311;
        } else if (isEmpty(a.getDeviceId()) || isEmpty(a.getDeviceType())) {
            code = -301;
        } else {
            code = 201;
        }
        authenticated = code == 201;
        config.getRtcmSDKCallback().onAuth(code, new ArrayList<>());
    }

    /** Starts stream {@code id}; reports through onStart. */
    public synchronized void start(int id) {
        if (config == null) {
            return;
        }
        if (!authenticated) {
            config.getRtcmSDKCallback().onStart(-203, id);
            return;
        }
        streamId = id;
        config.getRtcmSDKCallback().onStart(0, id);
    }

    /** Accepts any coordinate system value once authenticated; it does not change the output. */
    public synchronized void setCoordSys(int coordSys, SetCoordSysCallback cb) {
        cb.onResult(authenticated ? 0 : -307);
    }

    /** Answers a GGA through onData while a stream runs; ignored without a fix or stream. */
    public synchronized void sendGga(String gga) {
        if (streamId == null) {
            return;
        }
        byte[] rtcm;
        try {
            rtcm = Rtcm1005.fromGga(gga);
        } catch (IllegalArgumentException e) {
            config.getRtcmSDKCallback().onStatus(-202);
            return;
        }
        if (rtcm != null) {
            // Each GGA gets only a 1005 reference-point message and no observation messages, so a
            // receiver fed by this stub cannot reach an RTK fix from it.
            config.getRtcmSDKCallback().onData(0, rtcm);
        }
    }

    /** Stops stream {@code id} if it is the one running; no callbacks for it after this returns. */
    public synchronized void stop(int id) {
        if (streamId != null && streamId == id) {
            streamId = null;
        }
    }

    /** Drops config, authentication and stream; init is needed again. */
    public synchronized void cleanup() {
        config = null;
        authenticated = false;
        streamId = null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
