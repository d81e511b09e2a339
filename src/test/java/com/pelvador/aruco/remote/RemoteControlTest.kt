/*
 * Tests how the remote hub's Wi-Fi mode reaches the screens. Volume keys are consumed and turned
 * into TOGGLE actions only while the hub is attached. The Settings remote panel sends START to
 * this same phone over loopback with the hub's PIN and then shows the running state. Opening the
 * next pile's Measurement screen starts the hub and shows its PIN, which the LAN client can use,
 * and leaving that screen stops it. Actions the hub passes to onCommand are collected and checked
 * in order.
 */
package com.pelvador.aruco.remote

import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvador.aruco.MainActivity
import com.pelvador.aruco.di.AppContainer
import com.pelvador.aruco.measurement.RoomFromCompositionRule
import com.pelvador.aruco.measurement.openNextPile
import com.pelvador.aruco.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1800dp-mdpi")
class RemoteControlTest {
    /**
     * Order 0 makes this the outer rule around the compose rule.
     */
    @get:Rule(order = 0)
    val room = RoomFromCompositionRule()

    // The queue's start dialog navigates from its composition coroutine, which must resume on the
    // main thread as on a device. A standard dispatcher runs no scroll, so the screen is tall, and
    // a new screen is awaited by what it shows.
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * Filled by onCommand in call order, in a new list for each test instance.
     */
    private val actions = mutableListOf<RemoteAction>()

    /**
     * The link mode is set before attach so the hub starts in Wi-Fi mode.
     */
    private fun attachWifiHub() {
        AppContainer.preferences.remoteLinkMode = "WIFI"
        MeasurementRemoteHub.attach(
            rule.activity,
            onCommand = { _, a -> actions += a },
            status = { MeasurementRemoteHub.RemoteStatus(true, false, "계측 준비") },
        )
    }

    @After
    fun detachHub() = MeasurementRemoteHub.detach()

    @Test
    fun volumeKeysToggleOnlyWhileTheHubListens() {
        // dispatchKeyEvent returns whether the key was consumed, and that result is what the
        // assertions check.
        fun press(code: Int) = rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        rule.waitForIdle()
        // With no hub attached, the activity passes the volume key on.
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP))

        attachWifiHub()
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP))
        // Both volume up and volume down become TOGGLE.
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN))
        // The actions reach the list only after the queued work runs.
        rule.waitForIdle()
        assertEquals(listOf(RemoteAction.TOGGLE, RemoteAction.TOGGLE), actions)

        MeasurementRemoteHub.detach()
        // After detach the key is no longer consumed, and no third action arrives.
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP))
        rule.waitForIdle()
        assertEquals(2, actions.size)
    }

    @Test
    fun wifiPanelStartsTheTripodOnLoopback() {
        attachWifiHub()
        rule.onNodeWithText("설정").performClick()
        rule.onNodeWithText("리모컨 (서버 START/STOP)").performScrollTo().performClick()
        rule.waitForText("삼각대 폰 IP")
        // The panel targets this phone's own listener on loopback, using the hub's current PIN.
        rule.onNode(hasSetTextAction() and hasText("삼각대 폰 IP")).performTextInput("127.0.0.1")
        rule.onNode(hasSetTextAction() and hasText("연동 PIN")).performTextInput(MeasurementRemoteHub.pin)
        rule.onNodeWithText("START").performScrollTo().performClick()
        // The hub's command and the screen's answer are main-looper posts; waitUntil only advances the Compose clock.
        rule.waitUntil(5_000) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.onAllNodesWithText("작동 중").fetchSemanticsNodes().isNotEmpty()
        }
        // Exactly one START reached onCommand.
        assertEquals(listOf(RemoteAction.START), actions)
        // Once the rig is running, the panel offers STOP.
        rule.onNodeWithText("STOP").assertExists()
    }

    @Test
    fun measurementScreenShowsTheWifiLinkWithItsPinAndStopsTheHubWhenItCloses() {
        fun press(code: Int) = rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        // A signed-in tripod phone in Wi-Fi mode; the demo piles are seeded before the sign-in.
        AppContainer.preferences.remoteLinkMode = "WIFI"
        rule.waitForText("남은 작업", substring = true)
        AppContainer.preferences.authToken = "field-token"
        rule.openNextPile()
        rule.waitForText("· PIN ", substring = true)
        // The full link line, whose last four characters are the PIN.
        val line = rule.onNodeWithText("· PIN ", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        assertTrue(line, line.startsWith("Wi-Fi "))
        // While the hub listens, send returns null; at the end of the test it returns an error
        // message instead.
        assertNull(MeasurementLanClient.send("127.0.0.1", line.takeLast(4), RemoteAction.START))
        // While the Measurement screen's hub listens, the volume key is consumed.
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP))

        // Closing the Measurement screen with its back button stops the hub.
        rule.onNodeWithContentDescription("뒤로가기").performClick()
        rule.waitForText("남은 작업", substring = true)
        assertFalse(MeasurementRemoteHub.listening)
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP))
        // With the hub stopped nothing listens on loopback, so send returns its connection failure
        // message.
        assertEquals(
            "연결 실패 · 같은 Wi-Fi인지, 삼각대 폰 IP를 확인",
            MeasurementLanClient.send("127.0.0.1", line.takeLast(4), RemoteAction.STOP),
        )
    }
}
