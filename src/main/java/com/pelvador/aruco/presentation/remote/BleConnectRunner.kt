/*
 * Toggles recording on a BLE measurement device, connecting first only when connected is false,
 * and publishes the resulting recording flag and message through Compose state.
 */
package com.pelvador.aruco.presentation.remote

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelvador.aruco.remote.MeasurementBleClient
import kotlinx.coroutines.delay

internal class BleConnectRunner(
    private val context: Context,
    private val address: String,
    private val connected: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val pin: MutableState<String>,
    private val recording: MutableState<Boolean>
) {
    suspend fun run() {
        if (!connected.value) {
            val connection = MeasurementBleClient.connect(context, address)
            connected.value = connection.ok
            // A failed connect shows its message and sends no toggle.
            if (!connection.ok) {
                status.value = connection.message
                return
            }
        }
        var result = MeasurementBleClient.toggle(pin.value)
        // A query after a 400 ms pause follows only a successful toggle; otherwise the toggle's
        // own result is shown.
        if (result.ok) {
            delay(400L)
            result = MeasurementBleClient.query(pin.value)
        }
        recording.value = result.recording
        status.value = result.message
    }
}
