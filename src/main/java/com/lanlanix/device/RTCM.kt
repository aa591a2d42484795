/*
 * RTCM message types, each holding its numeric message number.
 */
package com.lanlanix.device

enum class RTCM(val type: Int) {

    RTCM1074(1074),
    RTCM1084(1084),
    RTCM1094(1094),
    RTCM1124(1124),
    RTCM1087(1087)

}
