/*
 * Checks the session input form reached from Settings. Starting with no field filled shows an
 * error naming the pile number. Starting with all seven fields filled creates a measurement
 * session and opens the Measurement screen. The session id is then read from the route's view
 * model and the stored session is loaded from the repository.
 */
package com.pelvador.aruco.presentation

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvador.aruco.MainActivity
import com.pelvador.aruco.di.AppContainer
import com.pelvador.aruco.measurement.measurementViewModel
import com.pelvador.aruco.vision.loadOpenCvNatives
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import com.pelvador.aruco.waitForText

@RunWith(AndroidJUnit4::class)
class InputTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun inputNamesFirstMissingFieldThenStartsMeasurement() {
        // With the camera allowed, the Measurement screen keeps its camera view, which holds the
        // route's view model.
        loadOpenCvNatives()
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.openSettings()
        rule.scrollAndTap("세션 입력")
        rule.scrollAndTap("관입량 계측 시작")
        // The pile number is the first missing field the form names.
        rule.waitForText("말뚝 번호를 입력해 주세요.")

        listOf(
            "말뚝 번호" to "9", "파일 길이 (m)" to "12", "햄머 중량 (ton)" to "7.2", "낙하고 (m)" to "1.5",
            "관입량 관리치 (mm)" to "4", "시공일자" to "2026-12-16", "파일 규격 Ø (mm)" to "500",
        ).forEach { (label, value) -> rule.field(label).performScrollTo().performTextInput(value) }
        rule.scrollAndTap("관입량 계측 시작")
        // No real camera exists here, so reaching the camera error shows that the Measurement
        // screen opened.
        rule.waitForText("카메라 오류")
        rule.onNodeWithText("말뚝 9 측정").assertExists()
        val sessionId = rule.measurementViewModel().uiState.value.sessionId
        val session = runBlocking { AppContainer.measurementRepository.getSession(sessionId) }!!
        assertEquals("9", session.measurementParams.pileNumber)
        // The new session takes its marker size from the preferences at start.
        assertEquals(AppContainer.preferences.markerSizeMm, session.markerSizeMm, 0.0)
    }
}
