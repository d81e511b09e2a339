package com.pelvador.aruco

import com.pelvador.aruco.data.local.room.PelvadorDatabase
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric makes a new Application for every test, but PelvadorDatabase keeps the one instance
 * it built for the process, as on a device. Dropping it before each test's app starts gives every
 * test an empty database of its own, whatever ran before.
 */
class FreshDatabasePlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        PelvadorDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}
