package com.pelvador.aruco.presentation

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvador.aruco.MainActivity
import com.pelvador.aruco.di.AppContainer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * No compose rule here: its test dispatcher resumes the start dialog's coroutine on Room's thread,
 * where the navigation refuses to run, while the app's own Main dispatcher (used without the rule,
 * as on a device) brings it back to the main thread. The screen is read and tapped through its
 * semantics instead.
 */
@RunWith(AndroidJUnit4::class)
class PileQueueTest {
    private lateinit var activity: MainActivity

    private fun roots(dialog: Boolean): List<View> =
        if (dialog) ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        else listOf(activity.window.decorView)

    private fun composeRoots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> v.children.flatMap { composeRoots(it) }.toList()
        else -> emptyList()
    }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    private fun texts(dialog: Boolean = false): List<Pair<String, SemanticsNode>> =
        roots(dialog).flatMap { composeRoots(it) }.flatMap { all(it.semanticsOwner.rootSemanticsNode) }
            .mapNotNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.let { t -> t.joinToString("") { it.text } to n } }

    // Frames and Main-dispatched work run as the paused looper advances; Room and file IO finish
    // on their own threads meanwhile.
    private fun waitFor(text: String, dialog: Boolean = false): List<SemanticsNode> {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            texts(dialog).filter { it.first == text }.map { it.second }.let { if (it.isNotEmpty()) return it }
            Thread.sleep(5)
        }
        fail("not shown: $text; shown: ${texts(dialog).map { it.first }}")
        error("unreachable")
    }

    private fun tap(text: String, dialog: Boolean = false) {
        waitFor(text, dialog).first().config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test
    fun queueShowsDemoPilesAndConfirmOpensMeasurement() = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        scenario.onActivity { activity = it }
        waitFor("#5")
        val project = runBlocking { AppContainer.pileWorkRepository.getProjectForToday() }!!
        val piles = runBlocking { AppContainer.database.pileDao().listByProject(project.id) }
        assertEquals((1..5).map { "$it" }, piles.map { it.pileNumber })
        // The database outlives one test in the sandbox, so the next pile is read, not assumed.
        val next = piles.first { it.status != "COMPLETED" }
        waitFor("남은 작업 ${piles.count { it.status != "COMPLETED" }}본")
        assertEquals(2, texts().count { it.first == "#${next.pileNumber}" })

        tap("시작")
        waitFor("말뚝 ${next.pileNumber}번 작업을 시작합니다", dialog = true)
        tap("취소", dialog = true)
        waitFor("다음 작업")
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })

        tap("시작")
        tap("시작", dialog = true)
        waitFor("말뚝 ${next.pileNumber} 측정")
        val pile = runBlocking { AppContainer.database.pileDao().getById(next.id) }!!
        assertEquals("IN_PROGRESS", pile.status)
        val session = runBlocking { AppContainer.measurementRepository.getSession(pile.sessionId!!) }!!
        assertEquals(next.pileNumber, session.measurementParams.pileNumber)
    }
}
