package com.lanlanix.device.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat

/**
 * Reads the phone's own cached fix without ever starting a location request, so the result may be
 * stale.
 */
object EphemerisUtil {

    /**
     * The phone's last known location, from GPS or else the network, or null without the location
     * permission.
     */
    @SuppressLint("MissingPermission")
    fun getMyLocation(context: Context): Location? {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) return null
        // A context that yields no LocationManager also gives null, as does a phone with no cached
        // fix from either provider.
        val manager = ContextCompat.getSystemService(context, LocationManager::class.java) ?: return null
        return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
    }
}
