/*
 * Toggles recording on a measurement device over the local network using host and pin, then
 * publishes the recording flag and message through Compose state.
 */
package com.pelvador.aruco.presentation.remote

import androidx.compose.runtime.MutableState
import com.pelvador.aruco.remote.MeasurementLanClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class WifiRemoteRunner(
    private val host: MutableState<String>,
    private val pin: MutableState<String>,
    private val recording: MutableState<Boolean>,
    private val status: MutableState<String>
) {
    suspend fun run() {
        // Both network calls run on the IO dispatcher; the state writes below run after control
        // returns to the caller's context.
        val result = withContext(Dispatchers.IO) {
            val toggled = MeasurementLanClient.toggle(host.value, pin.value)
            if (toggled.ok) {
                MeasurementLanClient.status(host.value, pin.value)
            } else {
                toggled
            }
        }
        recording.value = result.recording
        status.value = result.message
    }
}
