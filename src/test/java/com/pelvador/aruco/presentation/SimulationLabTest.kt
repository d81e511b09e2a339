/*
 * Opens the simulation lab from Settings and runs the blow detection self-test, expecting an
 * overall pass with at least one check mark and no cross. It then runs the camera-free demo and
 * checks that its report is saved to history as the only entry, for pile 98 and flagged as a
 * simulation.
 */
package com.pelvador.aruco.presentation

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvador.aruco.MainActivity
import com.pelvador.aruco.di.AppContainer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import com.pelvador.aruco.waitForText

@RunWith(AndroidJUnit4::class)
class SimulationLabTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun selfTestShowsEachCheckAndDemoOpensItsReport() {
        rule.openSettings()
        rule.scrollAndTap("시뮬레이션 테스트실")
        rule.waitForText("① BlowDetection 자가 검증")

        rule.scrollAndTap("① BlowDetection 자가 검증")
        rule.waitForText("자가 검증 PASS")
        rule.onNodeWithText("PASS").assertExists()
        assertTrue(rule.onAllNodesWithText("✓ ", substring = true).fetchSemanticsNodes().isNotEmpty())
        // Any failed check would be listed with a cross prefix.
        rule.onNodeWithText("✗ ", substring = true).assertDoesNotExist()

        rule.scrollAndTap("② 전체 데모 (카메라 없음 → 리포트)")
        rule.waitForText("PDM REPORT (SIMULATION)")
        // single() also fails if the repository already held another report.
        val entry = runBlocking { AppContainer.requireRepository().listHistory() }.single()
        assertEquals("98", entry.pileNumber)
        assertTrue(entry.isSimulation)
    }
}
