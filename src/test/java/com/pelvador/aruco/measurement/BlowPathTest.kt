package com.pelvador.aruco.measurement

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvador.aruco.MainActivity
import com.pelvador.aruco.camera.CameraManager
import com.pelvador.aruco.di.AppContainer
import com.pelvador.aruco.presentation.measurement.MeasurementViewModel
import com.pelvador.aruco.simulation.SyntheticTrajectoryGenerator
import com.pelvador.aruco.vision.LiveStrikeTracker
import com.pelvador.aruco.vision.TrajectorySample
import com.pelvador.aruco.vision.loadOpenCvNatives
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import com.pelvador.aruco.waitForNoText
import com.pelvador.aruco.waitForText

/**
 * The camera records nothing on the host, so a take is handed over the way CameraManager hands it:
 * through the RecordingListener that the view model's bindCamera registered, with the marker's Y
 * pushed into the view model's live tracker frame by frame, as onFrameAnalyzed pushes it.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class BlowPathTest {

    @get:Rule(order = 0)
    val room = RoomFromCompositionRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private val app get() = rule.activity.application

    @Before
    fun cameraAllowed() {
        loadOpenCvNatives()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /** Opens the next pile once its camera bind has failed, as the host's camera always does. */
    private fun openPile(): MeasurementViewModel {
        rule.openNextPile()
        rule.waitForText("카메라 오류")
        return rule.measurementViewModel()
    }

    private fun <T> member(owner: Any, name: String): T =
        @Suppress("UNCHECKED_CAST") (owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T)

    /**
     * One take: start, then a frame every 33 ms as the camera delivers them (the tracker stamps
     * each with the wall clock, which the engine's dead time reads), then stop with its clip.
     */
    private fun record(vm: MeasurementViewModel, samples: List<TrajectorySample>, clip: File) {
        val listener = member<CameraManager.RecordingListener>(member<CameraManager>(vm, "cameraManager"), "recordingListener")
        val tracker = member<LiveStrikeTracker>(vm, "liveTracker")
        listener.onRecordingStarted()
        samples.forEach {
            tracker.push(it.yMm)
            Thread.sleep(33)
        }
        listener.onRecordingStopped(clip)
    }

    private fun trajectory(vararg netsMm: Double, framesPerBlow: Int = 45) =
        SyntheticTrajectoryGenerator.generate(
            SyntheticTrajectoryGenerator.Scenario("test", netsMm.toList(), framesPerBlow = framesPerBlow),
        )

    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[index]

    private fun fieldText(index: Int) =
        field(index).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    /** The host's default display clips the confirm dialogs, so their buttons are tapped through their click action. */
    private fun tapInDialog(text: String) = rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    private fun session(id: String) = runBlocking { AppContainer.measurementRepository.getSession(id) }!!

    private fun strikes(pileId: String, sessionId: String) =
        runBlocking { AppContainer.database.strikeRecordDao().listForPile(pileId) }.filter { it.sessionId == sessionId }

    @Test
    fun singleBlowIsConfirmedEditedSavedAndUndone() {
        AppContainer.preferences.strikeMode = "SINGLE"
        val vm = openPile()
        val sessionId = vm.uiState.value.sessionId
        val pileId = vm.uiState.value.pileId!!
        val clip = File(app.filesDir, "take.mp4").apply { writeBytes(ByteArray(0)) }

        // Too short a take for the engine finds no blow and asks for another.
        record(vm, trajectory(7.1).take(20), clip)
        rule.waitForText("타격 감지 실패 · 다시 녹화해 주세요")

        record(vm, trajectory(7.1), clip)
        rule.waitForText("1타 · 소장 확인")
        val net1 = fieldText(0).toDouble()
        assertTrue("net $net1", abs(net1 - 7.1) < 1.0)
        assertEquals(fieldText(0), fieldText(1))
        assertTrue(fieldText(2).toDouble() in 0.0..net1)
        rule.onNodeWithText("⚠ 관리치 초과 — 소장 확인 필요").assertExists()
        // A double tap: the second lands while the first save is still under way, and stores nothing.
        val confirm = rule.onNodeWithText("저장 후 다음 타").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        rule.runOnUiThread { confirm(); confirm() }
        rule.waitForText("1타 ${fieldTextOf(net1)}")
        assertEquals(listOf(net1), session(sessionId).savedBlows.map { it.netSetMm })
        // The tracker's median and EMA filter flatten the take's rebound below the 0.3 mm floor.
        assertEquals("OVER_PENETRATION,LOW_REBOUND", strikes(pileId, sessionId).single().anomalyFlags)

        record(vm, trajectory(5.8), clip)
        rule.waitForText("2타 · 소장 확인")
        val net2 = fieldText(0).toDouble()
        assertEquals(net1 + net2, fieldText(1).toDouble(), 0.11)
        field(0).performTextReplacement("3.0")
        assertEquals(fieldTextOf(net1 + 3.0), fieldText(1))
        rule.onNodeWithText("⚠ 관리치 초과 — 소장 확인 필요").assertDoesNotExist()
        tapInDialog("저장 후 다음 타")
        rule.waitForText("2타 3.0")
        assertEquals(net1 + 3.0, session(sessionId).savedBlows.last().cumulativeSetMm, 1e-9)
        assertEquals(listOf(1, 2), strikes(pileId, sessionId).map { it.blowIndex })
        assertEquals("LOW_REBOUND", strikes(pileId, sessionId).last().anomalyFlags)

        rule.onNodeWithText("마지막 타 삭제").performClick()
        rule.onNode(hasText("삭제") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForNoText("2타 3.0")
        rule.onNodeWithText("2타").assertExists()
        assertEquals(1, session(sessionId).savedBlows.size)
        assertEquals(listOf(1), strikes(pileId, sessionId).map { it.blowIndex })
    }

    @Test
    fun burstOfFiveRefusesANonNumberThenSavesAllAndOpensTheReport() {
        val vm = openPile()
        val sessionId = vm.uiState.value.sessionId
        val pileId = vm.uiState.value.pileId!!
        // At 33 ms a frame, 110 frames a blow space the blows 3.6 s apart, past the demo's 3 s
        // dead time.
        val take = trajectory(7.1, 5.8, 5.8, 5.2, 6.5, framesPerBlow = 110)
        record(vm, take, File(app.filesDir, "burst.mp4"))
        rule.waitForText("연속 5타 · 소장 확인")
        rule.onNode(hasText("실시간 5타 검출 · 소장 확인 후 일괄 저장") and hasAnyAncestor(isDialog())).assertExists()
        val nets = (0 until 5).map { fieldText(it * 3).toDouble() }
        nets.zip(listOf(7.1, 5.8, 5.8, 5.2, 6.5)).forEach { (read, set) -> assertTrue("$read vs $set", abs(read - set) < 1.0) }

        // Blow 3's field lies below the clipped part of the dialog, so it is set through its action.
        field(6).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("5.8mm")) }
        tapInDialog("일괄 저장")
        rule.waitForText("3타 관입량을 숫자로 입력해 주세요.")
        rule.onNodeWithText("연속 5타 · 소장 확인").assertExists()
        assertTrue(session(sessionId).savedBlows.isEmpty())

        field(6).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("6.0")) }
        tapInDialog("일괄 저장")
        rule.waitForText("PDM REPORT")
        val report = runBlocking { AppContainer.measurementRepository.getReport(sessionId) }!!
        assertEquals(5, report.blowCount)
        assertEquals(6.0, report.blows[2].netSetMm, 1e-9)
        assertEquals(report.blows.last().cumulativeSetMm, report.finalSetMm, 1e-9)
        // The five-blow table shows the edited net; the final set stands in both tables.
        rule.onAllNodesWithText("6.0")[0].assertExists()
        rule.onAllNodesWithText(fieldTextOf(report.finalSetMm))[1].assertExists()
        assertEquals(5, strikes(pileId, sessionId).size)
        assertEquals("COMPLETED", runBlocking { AppContainer.database.pileDao().getById(pileId) }!!.status)
    }

    private fun fieldTextOf(mm: Double) = "%.1f".format(mm)
}
