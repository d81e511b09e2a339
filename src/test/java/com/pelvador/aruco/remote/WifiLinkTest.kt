/*
 * Runs the hub's Wi-Fi LAN server end to end on the loopback address. Before each test the hub is
 * attached with two lambdas: a command sink that appends to a list, and a status lambda that reads
 * the mutable recording flag. After each test the hub is detached. Commands from the LAN client
 * only reach the list once the main looper is idled, so every check on actions comes after
 * idleMain. The second test goes through RemoteActionCallback and Compose state holders to check
 * what a button press writes back.
 */
package com.pelvador.aruco.remote

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvador.aruco.di.AppContainer
import com.pelvador.aruco.presentation.remote.RemoteActionCallback
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WifiLinkTest {
    /**
     * Each command the hub delivers, in arrival order; the sink only runs when the main looper is
     * idled.
     */
    private val actions = mutableListOf<RemoteAction>()
    /**
     * Read by the status lambda on every status request, so changing it between requests changes
     * the reported recording flag without attaching again.
     */
    private var recording = false

    @Before
    fun attachHub() {
        // Written to the shared preferences, the same object the second test hands to
        // RemoteActionCallback as prefs.
        AppContainer.preferences.remoteLinkMode = "WIFI"
        MeasurementRemoteHub.attach(
            ApplicationProvider.getApplicationContext(),
            onCommand = { _, a -> actions += a },
            status = { MeasurementRemoteHub.RemoteStatus(true, recording, "계측 준비") },
        )
    }

    @After
    fun detachHub() = MeasurementRemoteHub.detach()

    private val pin get() = MeasurementRemoteHub.pin
    /**
     * The hub's PIN plus one, wrapped to four digits so it never equals the PIN: "0420" gives
     * "0421" and "9999" gives "0000". The PIN must parse as an integer.
     */
    private val wrongPin get() = "%04d".format((pin.toInt() + 1) % 10000)

    private fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun startWithTheHubsPinReachesTheCallbackAndAWrongPinDoesNot() {
        // A null reply means the command was accepted without an error message.
        assertNull(MeasurementLanClient.send("127.0.0.1", pin, RemoteAction.START))
        // The hub hands commands to the main looper, where the measurement screen's callback runs.
        assertTrue(actions.isEmpty())
        idleMain()
        assertEquals(listOf(RemoteAction.START), actions)

        // A rejected PIN comes back as a message string, and nothing is queued for the callback.
        assertEquals("PIN이 다릅니다", MeasurementLanClient.send("127.0.0.1", wrongPin, RemoteAction.STOP))
        idleMain()
        assertEquals(listOf(RemoteAction.START), actions)

        recording = true
        // Result carries ready, recording and the message straight from the status lambda, so
        // recording is now true.
        assertEquals(MeasurementLanClient.Result(true, true, "계측 준비"), MeasurementLanClient.status("127.0.0.1", pin))
        // Any path other than the three commands answers the status.
        val other = URL("http://127.0.0.1:17890/anything?pin=$pin").readText()
        assertEquals("""{"ok":true,"ready":true,"recording":true,"message":"계측 준비"}""", other)

        // Attaching again stops the old server first; its port must be free for the new one.
        attachHub()
        assertNull(MeasurementLanClient.send("127.0.0.1", pin, RemoteAction.TOGGLE))
        idleMain()
        assertEquals(listOf(RemoteAction.START, RemoteAction.TOGGLE), actions)
        // With the server stopped nothing listens on the port, so send returns its
        // connection-failure message instead of throwing.
        MeasurementRemoteHub.detach()
        assertEquals(
            "연결 실패 · 같은 Wi-Fi인지, 삼각대 폰 IP를 확인",
            MeasurementLanClient.send("127.0.0.1", pin, RemoteAction.TOGGLE),
        )
    }

    @Test
    fun remoteActionCallbackInWifiModeTogglesAndShowsTheOutcome() {
        val host = mutableStateOf("127.0.0.1")
        val pinState = mutableStateOf(pin)
        val status = mutableStateOf("")
        val shownRecording = mutableStateOf(false)
        val prefs = AppContainer.preferences
        // Each press builds a fresh callback in the runBlocking scope and joins the job it
        // returns, so the network round trip has finished before the assertions read the state
        // holders.
        fun press() = runBlocking {
            val callback = RemoteActionCallback(
                RemoteAction.START, ApplicationProvider.getApplicationContext(), mutableStateOf(false), this,
                status, prefs, PelvadorCloudApi(prefs), host, pinState, shownRecording,
            )
            callback().join()
        }

        recording = true
        press()
        assertEquals("계측 준비", status.value)
        assertTrue(shownRecording.value)
        idleMain()
        // The Wi-Fi link only knows toggle, whatever the button's action.
        assertEquals(listOf(RemoteAction.TOGGLE), actions)

        // A wrong PIN is reported through the status text, and no toggle reaches the hub.
        pinState.value = wrongPin
        press()
        assertEquals("PIN이 다릅니다", status.value)
        idleMain()
        assertEquals(listOf(RemoteAction.TOGGLE), actions)
    }
}
