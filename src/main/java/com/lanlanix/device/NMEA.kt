package com.lanlanix.device

/**
 * Each type holds the sentence identifier given to native code, e.g. GGA carries "GGA".
 */
enum class NMEA(val type:String) {
    GGA("GGA"),
    GSV("GSV"),
    GSA("GSA"),
    GMC("GMC"),
    VTG("VTG"),
    GLL("GLL");
}
