package com.pelvador.aruco

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvador.aruco.di.AppContainer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Also the README's start command: Robolectric creates PelvadorApplication and MainActivity from
 * the manifest, and the first screen is saved as target/first-screen.png with its texts printed.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun texts(): List<String> =
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    @Test
    fun firstScreenIsTheQueueUntilTheTestPeriodEndsThenTheLockedScreen() {
        assertTrue(AppContainer.preferences.isLocalTest)
        // Checked at the same moment as the app's gate, so the test holds on both sides of the date.
        val expired = TestLock.isExpired()
        if (expired) {
            rule.waitForIdle()
            assertEquals(listOf("테스트 기간이 ${TestLock.LABEL}에 종료되었습니다."), texts())
        } else {
            // The demo piles come from Room on a background thread.
            rule.waitUntil(10_000) { "#1" in texts() }
            assertTrue(texts().containsAll(listOf("다음 작업", "남은 작업 5본", "시작", "현장", "결과", "설정")))
        }

        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("First screen (target/first-screen.png):\n" + texts().joinToString("\n"))
    }
}
