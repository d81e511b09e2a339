package com.pelvador.aruco.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat

/**
 * Reads the device's last known fix for the report's GPS fields. It never waits for a new fix, so
 * a report is not held up when no provider has one.
 */
class LocationProvider(private val context: Context) {

    /**
     * GPS first, then network. Null without a location permission or when neither provider has a
     * fix.
     */
    @SuppressLint("MissingPermission")
    fun getCurrentLocation(): Location? {
        val fine = granted(Manifest.permission.ACCESS_FINE_LOCATION)
        if (!fine && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The GPS provider needs the fine permission; with coarse only, the network fix is read.
        val gps = if (fine) manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) else null
        return gps ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
    }

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
