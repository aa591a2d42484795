package com.lanlanix.device

/**
 * Each type holds the sentence identifier given to native code, e.g. GGA carries "GGA"; GMC
 * carries "RMC", the recommended minimum sentence.
 */
enum class NMEA(val type:String) {
    GGA("GGA"),
    GSV("GSV"),
    GSA("GSA"),
    GMC("RMC"),
    VTG("VTG"),
    GLL("GLL");
}
