package com.pelvador.aruco.presentation

import androidx.activity.ComponentActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvador.aruco.TestLock
import com.pelvador.aruco.di.AppContainer
import com.pelvador.aruco.presentation.navigation.PelvadorNavGraph
import com.pelvador.aruco.presentation.theme.PelvadorTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import com.pelvador.aruco.waitForText

@RunWith(AndroidJUnit4::class)
class InputTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun inputNamesFirstMissingFieldThenStartsMeasurement() {
        // Nothing links to the input route, so the test opens it by route, as PelvadorApp would
        // compose the graph only behind this check.
        assertFalse(TestLock.isExpired())
        lateinit var nav: NavHostController
        rule.setContent {
            PelvadorTheme {
                nav = rememberNavController()
                PelvadorNavGraph(nav)
                LaunchedEffect(Unit) { nav.navigate("input") }
            }
        }
        rule.scrollAndTap("관입량 계측 시작")
        rule.waitForText("말뚝 번호를 입력해 주세요.")

        listOf(
            "말뚝 번호" to "9", "파일 길이 (m)" to "12", "햄머 중량 (ton)" to "7.2", "낙하고 (m)" to "1.5",
            "관입량 관리치 (mm)" to "4", "시공일자" to "2026-12-16", "파일 규격 Ø (mm)" to "500",
        ).forEach { (label, value) -> rule.field(label).performScrollTo().performTextInput(value) }
        rule.scrollAndTap("관입량 계측 시작")
        rule.waitForText("말뚝 9 측정")
        val sessionId = nav.currentBackStackEntry!!.arguments!!.getString("sessionId")!!
        val session = runBlocking { AppContainer.measurementRepository.getSession(sessionId) }!!
        assertEquals("9", session.measurementParams.pileNumber)
        assertEquals(AppContainer.preferences.markerSizeMm, session.markerSizeMm, 0.0)
    }
}
