/*
 * Checks that the field guide opened from Settings shows the marker size and distance limit stored
 * in preferences, and that its shown flag stays false while the guide is open and turns true once
 * the guide is confirmed and Settings returns.
 */
package com.pelvador.aruco.presentation

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvador.aruco.MainActivity
import com.pelvador.aruco.di.AppContainer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import com.pelvador.aruco.waitForText

@RunWith(AndroidJUnit4::class)
class FieldGuideTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun guideShowsCurrentSettingsAndConfirmStoresFlag() {
        val prefs = AppContainer.preferences
        prefs.markerSizeMm = 138.0
        // The guide must show this 7.8 m limit as 7m, so it drops the fraction rather than
        // rounding up to 8.
        prefs.maxDistanceM = 7.8
        rule.openSettings()
        rule.scrollAndTap("현장 촬영 가이드")
        rule.waitForText("확인했습니다")
        rule.onNodeWithText("(138mm 정확 인쇄)", substring = true).assertExists()
        rule.onNodeWithText("한도 7m", substring = true).assertExists()
        // Opening the guide alone does not set the flag.
        assertFalse(prefs.fieldGuideShown)

        rule.scrollAndTap("확인했습니다")
        // Seeing Settings' save button again shows that confirming closed the guide, so the flag
        // is read only after that.
        rule.waitForText("설정 저장")
        assertTrue(prefs.fieldGuideShown)
    }
}
