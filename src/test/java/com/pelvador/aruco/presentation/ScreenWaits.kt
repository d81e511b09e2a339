package com.pelvador.aruco.presentation

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelvador.aruco.waitForText

fun ComposeTestRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))

// Taps a control of a scrolling screen, as a user scrolls to it first.
fun ComposeTestRule.scrollAndTap(text: String) {
    onNodeWithText(text).performScrollTo().performClick()
}

// The Settings tab from the app's first screen.
fun ComposeTestRule.openSettings() {
    onNodeWithText("설정").performClick()
    waitForText("설정 저장")
}
