/*
 * Compose disposal hook that stops the BLE scan and then disconnects the client when its
 * DisposableEffect is disposed.
 */
package com.pelvador.aruco.presentation.remote

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.pelvador.aruco.remote.MeasurementBleClient

class BleScanDisposable(private val context: Context) : DisposableEffectResult {
    override fun dispose() {
        MeasurementBleClient.stopScan(context)
        MeasurementBleClient.disconnect()
    }
}
