/*
 * Drives the History tab of MainActivity through three cases: the empty state, a report saved by
 * the simulation lab's camera-free demo, and two reports saved directly through the repository.
 * Rows are found by the pile separator in their titles. The second test checks that the list is
 * newest first, that a row opens its report and back returns to the list, and that the delete
 * confirmation keeps the row on cancel but removes it from both screen and repository on delete.
 */
package com.pelvador.aruco.presentation

import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvador.aruco.MainActivity
import com.pelvador.aruco.data.SampleReportFactory
import com.pelvador.aruco.di.AppContainer
import com.pelvador.aruco.domain.model.MeasurementParams
import com.pelvador.aruco.domain.model.ProjectInfo
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import com.pelvador.aruco.waitForText

@RunWith(AndroidJUnit4::class)
class HistoryTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Tapping the tab label opens History; it is tapped again after other screens to come back to
     * the list.
     */
    private fun openHistory() = rule.onNodeWithText("결과").performClick()

    @Test
    fun emptyHistoryShowsItsMessageThenAReportSavedSince() {
        openHistory()
        rule.waitForText("결과가 없습니다.")

        // The simulation lab's demo saves a report; its close icon, the one clickable node
        // without text, returns to the queue, and the History tab is restored from there.
        rule.openSettings()
        rule.scrollAndTap("시뮬레이션 테스트실")
        rule.scrollAndTap("② 전체 데모 (카메라 없음 → 리포트)")
        rule.waitForText("PDM REPORT (SIMULATION)")
        rule.onNode(hasClickAction() and !hasText("", substring = true)).performClick()
        rule.waitForText("남은 작업", substring = true)
        openHistory()
        // The demo's report is for pile 98, which SimulationLabTest also checks.
        rule.waitForText("· 말뚝 98", substring = true)
    }

    @Test
    fun savedReportsListNewestFirstOpenAndDelete() {
        val repo = AppContainer.requireRepository()
        runBlocking {
            repo.saveReport(SampleReportFactory.fromSession(ProjectInfo("옛현장"), MeasurementParams("1")), "old", false)
            // savedAtMillis comes from Robolectric's clock, which moves only when advanced.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
            repo.saveReport(SampleReportFactory.fromSession(ProjectInfo("새현장"), MeasurementParams("2")), "new", true)
        }
        openHistory()
        rule.waitForText("새현장 · 말뚝 2")
        // Each row title has the pile separator, so this collects exactly the two saved reports in
        // screen order.
        val rows = rule.onAllNodesWithText(" · 말뚝 ", substring = true).fetchSemanticsNodes()
        assertEquals(2, rows.size)
        // The top row is the report saved later, which shows the list is ordered newest first.
        assertEquals("새현장 · 말뚝 2", rows[0].config[SemanticsProperties.Text].first().text)
        rule.onNodeWithText("Final 30.9 mm · 5타 · SIM").assertExists()

        rule.onNodeWithText("옛현장 · 말뚝 1").performClick()
        rule.waitForText("PDM REPORT")
        // Back from the report returns to History.
        pressBack()
        rule.waitForText("옛현장 · 말뚝 1")

        // Index 0 is taken as the delete button of the top row, the newer report.
        val deleteButtons = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
        deleteButtons[0].performClick()
        // Cancelling the confirmation leaves the report in place.
        rule.onNodeWithText("취소").performClick()
        rule.onNodeWithText("새현장 · 말뚝 2").assertExists()
        deleteButtons[0].performClick()
        rule.onNodeWithText("삭제").performClick()
        // Deletion finishes off the main thread, so the row's disappearance is polled for up to 10
        // s.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("새현장 · 말뚝 2").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("옛현장 · 말뚝 1").assertExists()
        // The repository agrees: only the old session remains in history, and the new report can
        // no longer be loaded.
        assertEquals(listOf("old"), runBlocking { repo.listHistory() }.map { it.sessionId })
        assertNull(runBlocking { repo.getReport("new") })
    }
}
