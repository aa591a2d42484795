/*
 * Listener that receives a signal-strength (RSSI) reading as an integer.
 */
package com.lanlanix.device.listener;

public interface RSSIListener {
    void onRSSIReceiver(int rssi);
}
