/*
 * Runs process-start setup: the container is initialised first because the preference calls use
 * it, upload scheduling is skipped in local test mode, and OpenCV is loaded last.
 */
package com.pelvador.aruco

import android.app.Application
import android.util.Log
import com.pelvador.aruco.di.AppContainer
import com.pelvador.aruco.sync.SyncManager
import org.opencv.android.OpenCVLoader

class PelvadorApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        AppContainer.init(this)
        AppContainer.preferences.enableDemoTest()

        if (!AppContainer.preferences.isLocalTest) {
            SyncManager.schedulePeriodicUpload(this)
        }

        // A failed load is only logged; startup goes on.
        if (!OpenCVLoader.initLocal()) {
            Log.e(TAG, "OpenCV initialization failed")
        } else {
            Log.i(TAG, "OpenCV initialized successfully")
        }
    }

    companion object {
        private const val TAG = "PelvadorApplication"
    }
}
