package com.pelvador.aruco.remote

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvador.aruco.MainActivity
import com.pelvador.aruco.drainMainLooperAfter
import com.pelvador.aruco.di.AppContainer
import kotlinx.coroutines.test.StandardTestDispatcher
import java.util.concurrent.CompletableFuture
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1800dp-mdpi")
class ServerRemoteTest {
    // The v1 rule's default unconfined effect dispatcher would resume the screens' coroutines on
    // the IO thread after withContext(Dispatchers.IO); on a device they come back to the main thread.
    // A standard one never runs performScrollTo's scroll, so the screen is tall enough for Settings.
    @get:Rule(order = 0)
    val drain = drainMainLooperAfter()
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    private val prefs get() = AppContainer.preferences
    private lateinit var api: PelvadorCloudApi

    @Before
    fun logIn() {
        // PelvadorApplication's local demo token is not one the server knows.
        api = PelvadorCloudApi(prefs)
        assertTrue(api.login("DEMOCO", "demo", "demo1234").ok)
    }

    @Test
    fun serverPanelListsARigThatSentAHeartbeatAndItsStartReachesThatRigsPoll() {
        // Rig 2's tripod phone reports in, as MeasurementRemoteHub does from the same account.
        prefs.rigId = "RIG-2"
        api.heartbeat(MeasurementRemoteHub.RemoteStatus(true, false, "마커 인식됨"), null)
        prefs.rigId = "RIG-1"
        rule.onNodeWithText("설정").performClick()
        rule.onNodeWithText("리모컨 (서버 START/STOP)").performClick()
        rule.waitUntil(15_000) {
            rule.onAllNodesWithText("○ 2호 항타기 (RIG-2)  ·  온라인").fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("마커 인식됨").assertExists()
        rule.onNodeWithText("● 1호 항타기 (RIG-1)  ·  대기").assertExists()
        rule.onNodeWithText("○ 2호 항타기 (RIG-2)  ·  온라인").performClick()
        rule.onNodeWithText("측정 시작 (START)").performClick()
        rule.onNodeWithText("RIG-2 카메라가 녹화를 시작합니다.").assertExists()
        // Rig 2's long poll, which the tap also chose for this phone's own prefs.
        assertEquals("RIG-2", prefs.rigId)
        val polled = CompletableFuture.supplyAsync { api.pollCommand() }
        rule.onNodeWithText("시작").performClick()
        rule.waitUntil(15_000) { polled.isDone }
        assertEquals(RemoteAction.START to "demo", polled.get()?.action to polled.get()?.actor)
    }

    @Test
    fun serverModeHubHandsACommandQueuedForItsRigToOnCommand() {
        prefs.rigId = "RIG-3"
        val got = mutableListOf<RemoteAction>()
        MeasurementRemoteHub.attach(rule.activity, { _, action -> got += action },
            { MeasurementRemoteHub.RemoteStatus(true, false, "대기 중") })
        try {
            assertEquals("서버 DEMOCO · RIG-3", MeasurementRemoteHub.statusLine)
            assertTrue(api.sendCommand("RIG-3", RemoteAction.STOP).ok)
            // The hub posts the command to the main thread, which this test thread is.
            val end = System.currentTimeMillis() + 20_000
            while (got.isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            assertEquals(listOf(RemoteAction.STOP), got)
            // Its heartbeat put the rig online with the status the screen provides.
            val rig = api.listRigs().rigs.single { it.code == "RIG-3" }
            assertTrue(rig.online && rig.ready)
            assertEquals("대기 중", rig.message)
        } finally {
            MeasurementRemoteHub.detach()
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun startStub() = CloudStub.start()
        @AfterClass @JvmStatic fun stopStub() = CloudStub.stop()
    }
}
