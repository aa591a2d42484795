/*
 * Listener that receives an NMEA sentence as a string.
 */
package com.lanlanix.device.listener;

public interface NMEAListener {
    void onReceiveNMEA(String nmeaString);
}
