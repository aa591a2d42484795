/*
 * Controls a GNSS receiver: NMEA sentence selection, update interval, starting and stopping RTCM
 * output, and location updates passed with a byte callback.
 */
package com.lanlanix.device;

import android.location.Location;

import com.lanlanix.device.device.DeviceInterval;

public interface GnssReceiver {
    void setNMEAEnable(NMEA nmea, boolean isEnable);
    void setInterval(DeviceInterval interval);

    void openRTCM(RTCM[] rtcm, RTCMInterval interval);
    void closeRTCM();

    void onLocationUpdate(Location loc, LocationByteCallback cb);

}
