/*
 * Exercises the Settings screen. A save with one out-of-range field stores nothing, and a save
 * after that field is corrected stores every field. Each of four buttons opens its own screen, and
 * back returns to Settings.
 */
package com.pelvador.aruco.presentation

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvador.aruco.MainActivity
import com.pelvador.aruco.di.AppContainer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import com.pelvador.aruco.waitForText

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun saveStoresNothingUntilEveryFieldPasses() {
        val prefs = AppContainer.preferences
        rule.openSettings()
        rule.field("마커 한 변 (mm)").performScrollTo().performTextReplacement("138")
        rule.field("연속 목표 타격 횟수").performScrollTo().performTextReplacement("13")
        rule.scrollAndTap("설정 저장")
        // 13 is outside the allowed 1 to 12 blow count, so the save stops with the range error.
        rule.onNodeWithText("타격 횟수는 1~12로 넣으세요.").assertExists()
        // The valid marker size of the same save is not stored either.
        assertEquals(150.0, prefs.markerSizeMm, 0.0)
        // The blow count keeps its stored 5 as well.
        assertEquals(5, prefs.targetBlowCount)

        rule.field("연속 목표 타격 횟수").performScrollTo().performTextReplacement("12")
        rule.scrollAndTap("설정 저장")
        rule.onNodeWithText("저장되었습니다.", substring = true).assertExists()
        // With 12 every field passes, so the 138 entered before the failed save is stored now.
        assertEquals(138.0, prefs.markerSizeMm, 0.0)
        assertEquals(12, prefs.targetBlowCount)
    }

    @Test
    fun buttonsOpenGuideLabRemoteAndLogin() {
        rule.openSettings()
        listOf(
            "현장 촬영 가이드" to "확인했습니다",
            "시뮬레이션 테스트실" to "① BlowDetection 자가 검증",
            "리모컨 (서버 START/STOP)" to "원격 제어",
            "로그아웃" to "회사코드",
        ).forEach { (button, shown) ->
            rule.scrollAndTap(button)
            // Each target screen is recognised by a text it shows, and Settings must be back
            // before the next button is tapped.
            rule.waitForText(shown)
            pressBack()
            rule.waitForText("설정 저장")
        }
    }
}
