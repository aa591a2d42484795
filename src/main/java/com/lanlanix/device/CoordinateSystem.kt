package com.lanlanix.device

/**
 * Datum choices accepted by Device.connect and Device.coordinateSystem.
 */
enum class CoordinateSystem{
    WGS84,
    CGCS2000
}
