/*
 * Immutable data class describing one satellite, with signal values keyed by string.
 */
package com.lanlanix.device.bean

data class SatelliteInfo(
    val type: String,
    val isUsed: Boolean,
    val cn0: Map<String, Int>,
    val elev: Int,
    val azi: Int,
    val prn: Int
)
