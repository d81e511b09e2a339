/*
 * Checks AppPreferences against the same SharedPreferences file it stores into. Values that are
 * planted or set out of range read back clamped, and old server URLs and blanks fall back to the
 * default. Demo mode overwrites the session settings, and clearAuth drops login data but keeps the
 * rig and device identity.
 */
package com.pelvador.aruco.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppPreferencesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Opened on the same file name, so the test can write values past AppPreferences' own setters
     * and see what a read writes back.
     */
    private val raw = app.getSharedPreferences("pelvador_prefs", Context.MODE_PRIVATE)
    private val prefs = AppPreferences(app)

    @Test
    fun storedValuesAreMigratedAndClamped() {
        raw.edit().putFloat("min_distance_m", 3.0f).commit()
        // A stored 3.0 reads as 1.5, and the next assertion shows that the read also rewrites the
        // stored value to 1.5.
        assertEquals(1.5, prefs.minDistanceM, 0.0)
        assertEquals(1.5f, raw.getFloat("min_distance_m", 0f))
        prefs.minDistanceM = 2.0
        assertEquals(2.0, prefs.minDistanceM, 0.0)

        prefs.serverUrl = "http://LEGACY-HOST.example:8080/api"
        // This URL reads back as the default, and the default is what ends up stored, not the
        // value that was set.
        assertEquals(AppPreferences.DEFAULT_SERVER_URL, prefs.serverUrl)
        assertEquals(AppPreferences.DEFAULT_SERVER_URL, raw.getString("server_url", null))
        prefs.serverUrl = " "
        assertEquals(AppPreferences.DEFAULT_SERVER_URL, prefs.serverUrl)
        prefs.serverUrl = "http://127.0.0.1:8080"
        assertEquals("http://127.0.0.1:8080", prefs.serverUrl)

        // The assertions give the range: 20 and a planted 40 both read as 12, and 0 reads as 1.
        // Dead time keeps to 0 through 300 seconds in the same way.
        prefs.targetBlowCount = 20
        assertEquals(12, prefs.targetBlowCount)
        prefs.targetBlowCount = 0
        assertEquals(1, prefs.targetBlowCount)
        raw.edit().putInt("target_blow_count", 40).commit()
        assertEquals(12, prefs.targetBlowCount)
        prefs.deadTimeSec = 500.0
        assertEquals(300.0, prefs.deadTimeSec, 0.0)
        prefs.deadTimeSec = -1.0
        assertEquals(0.0, prefs.deadTimeSec, 0.0)
        raw.edit().putFloat("dead_time_sec", 999f).commit()
        assertEquals(300.0, prefs.deadTimeSec, 0.0)
    }

    @Test
    fun demoModeAuthAndDistanceRange() {
        // The app switched demo mode on at start.
        assertTrue(prefs.isLocalTest)
        prefs.clearAuth()
        prefs.strikeMode = "SINGLE"
        prefs.targetBlowCount = 9
        prefs.deadTimeSec = 30.0
        prefs.markerSizeMm = 138.0
        prefs.enforceDistanceRange = true
        prefs.maxDistanceM = 8.0
        prefs.rigId = "RIG-3"
        // Overwrites what was set just above with the demo values asserted below, except
        // maxDistanceM, which keeps 8.0.
        prefs.enableDemoTest()
        assertEquals(AppPreferences.LOCAL_TEST_TOKEN, prefs.authToken)
        assertTrue(prefs.isLocalTest && prefs.isLoggedIn)
        assertEquals(listOf("DEMOCO", "예시회사 데모", "demo", "camera", "RIG-1", "SERVER", "BURST"),
            listOf(prefs.companyCode, prefs.companyName, prefs.userLogin, prefs.userRole, prefs.rigId, prefs.remoteLinkMode, prefs.strikeMode))
        assertEquals(150.0, prefs.markerSizeMm, 0.0)
        assertEquals(5, prefs.targetBlowCount)
        assertEquals(3.0, prefs.deadTimeSec, 0.0)
        assertFalse(prefs.enforceDistanceRange)
        assertEquals(8.0, prefs.maxDistanceM, 0.0)

        prefs.rigId = "RIG-3"
        val device = prefs.deviceId
        // Clears the login fields and the local-test flag, while rigId and deviceId survive.
        prefs.clearAuth()
        assertFalse(prefs.isLoggedIn || prefs.isLocalTest)
        assertEquals("", prefs.companyCode + prefs.companyName + prefs.userLogin + prefs.userRole)
        assertEquals("RIG-3", prefs.rigId)
        assertEquals(device, prefs.deviceId)
        // A blank stored id counts as none, so the next read makes a different one.
        raw.edit().putString("device_id", " ").commit()
        assertNotEquals(device, prefs.deviceId)

        prefs.minDistanceM = 1.5
        prefs.maxDistanceM = 6.0
        // Both bounds count as inside the range, values just past them do not, and a missing
        // distance is never in range.
        assertTrue(prefs.isDistanceInRange(1.5) && prefs.isDistanceInRange(6.0))
        assertFalse(prefs.isDistanceInRange(1.49) || prefs.isDistanceInRange(6.01) || prefs.isDistanceInRange(null))
    }
}
