package com.lanlanix.device

/**
 * Datum choices accepted by Device.connect and Device.setCoordinateSystem.
 */
enum class CoordinateSystem{
    WGS84,
    CGCS2000
}
