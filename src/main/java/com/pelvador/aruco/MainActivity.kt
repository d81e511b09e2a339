/*
 * Hosts the Compose app and turns volume key presses into a remote measurement toggle while the
 * hub is listening.
 */
package com.pelvador.aruco

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.pelvador.aruco.remote.MeasurementRemoteHub

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            PelvadorApp()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (MeasurementRemoteHub.listening &&
            (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        ) {
            MeasurementRemoteHub.toggleFromHardware()
            // Returning true consumes the press so the volume stays unchanged; other keys fall
            // through to default handling.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

}
