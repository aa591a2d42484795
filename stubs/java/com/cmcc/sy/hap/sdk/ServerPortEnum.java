// Stand-in for the CMCC correction-service SDK (com.cmcc.sy.hap.sdk), not the real one. Used
// because no registry here serves that SDK. Written from this project's callers only.
package com.cmcc.sy.hap.sdk;

/** Server port choice passed to {@link JniLib#setServerPort}. */
public enum ServerPortEnum {
    CMCC_PORT_A,
    CMCC_PORT_B
}
