package com.pelvador.aruco.remote

import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvador.aruco.MainActivity
import com.pelvador.aruco.di.AppContainer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class RemoteControlTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val actions = mutableListOf<RemoteAction>()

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
        fun press(code: Int) = rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        rule.waitForIdle()
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP))

        attachWifiHub()
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP))
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN))
        rule.waitForIdle()
        assertEquals(listOf(RemoteAction.TOGGLE, RemoteAction.TOGGLE), actions)

        MeasurementRemoteHub.detach()
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP))
        rule.waitForIdle()
        assertEquals(2, actions.size)
    }

    @Test
    fun wifiPanelStartsTheTripodOnLoopback() {
        attachWifiHub()
        rule.onNodeWithText("설정").performClick()
        rule.onNodeWithText("리모컨 (서버 START/STOP)").performScrollTo().performClick()
        rule.onNode(hasSetTextAction() and hasText("삼각대 폰 IP")).performTextInput("127.0.0.1")
        rule.onNode(hasSetTextAction() and hasText("연동 PIN")).performTextInput(MeasurementRemoteHub.pin)
        rule.onNodeWithText("START").performScrollTo().performClick()
        // The hub's command and the screen's answer are main-looper posts; waitUntil only advances the Compose clock.
        rule.waitUntil(5_000) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.onAllNodesWithText("작동 중").fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals(listOf(RemoteAction.START), actions)
        rule.onNodeWithText("STOP").assertExists()
    }
}
