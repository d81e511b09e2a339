package com.pelvador.aruco.presentation

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo

// Room and the file repository finish on Dispatchers.IO, outside the rule's idling, so screens
// are awaited by what they show.
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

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
