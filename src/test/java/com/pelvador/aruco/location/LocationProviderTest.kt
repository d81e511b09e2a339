/*
 * Checks that LocationProvider.getCurrentLocation reads last-known fixes from the shadowed
 * LocationManager, and which fixes it may read under each location permission.
 */
package com.pelvador.aruco.location

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LocationProviderTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = app.getSystemService(LocationManager::class.java)
    private val provider = LocationProvider(app)

    /**
     * Each fix is also registered as its provider's last-known location; only latitude tells the
     * fixes apart.
     */
    private fun fix(source: String, lat: Double) =
        Location(source).apply { latitude = lat; longitude = 127.0 }.also { shadowOf(manager).setLastKnownLocation(source, it) }

    @Test
    fun lastKnownFixOnlyWithPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With permission but no fix stored yet, there is nothing to return.
        assertNull(provider.getCurrentLocation())

        fix(LocationManager.NETWORK_PROVIDER, 37.4)
        assertEquals(37.4, provider.getCurrentLocation()!!.latitude, 0.0)
        fix(LocationManager.GPS_PROVIDER, 37.5)
        // Once both a network and a GPS fix exist, fine permission returns the GPS one.
        assertEquals(37.5, provider.getCurrentLocation()!!.latitude, 0.0)

        // Coarse only: the GPS fix is not read.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(37.4, provider.getCurrentLocation()!!.latitude, 0.0)

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // With both permissions gone, null is returned even though both fixes are still stored.
        assertNull(provider.getCurrentLocation())
    }
}
