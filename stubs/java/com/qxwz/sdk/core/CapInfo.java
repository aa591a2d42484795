// Stand-in for the Qxwz RTCM SDK (com.qxwz.sdk), not the real one. Used because no registry here
// serves that SDK. Written from this project's callers only.
package com.qxwz.sdk.core;

/** Capability entry in {@link IRtcmSDKCallback#onAuth}. The stand-in reports none, so it has no members. */
public final class CapInfo {
}
