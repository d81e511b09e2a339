/*
 * Drives MainActivity's Compose UI to reach report screens by two routes, the settings simulation
 * demo and a report stored in history, and checks what they show and store. Helpers find nodes by
 * their visible text. Because loading happens off the rule's idling, they wait on text rather than
 * on idleness. The export test reads the share chooser that Robolectric records, follows the
 * content URI back into the cache directory, and checks the exact PDF and CSV bytes. The PDF bytes
 * come from ShadowPdfDocument, installed through @Config.
 */
package com.pelvador.aruco.report

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvador.aruco.MainActivity
import com.pelvador.aruco.data.SampleReportFactory
import com.pelvador.aruco.di.AppContainer
import com.pelvador.aruco.domain.model.BlowResult
import com.pelvador.aruco.domain.model.MeasurementParams
import com.pelvador.aruco.domain.model.ProjectInfo
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowPdfDocument::class])
class ReportScreenTest {
    /**
     * A fresh MainActivity is launched for each test.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so the container's repository is looked up at each use rather than when the test
     * is constructed.
     */
    private val repo get() = AppContainer.requireRepository()

    // The report loads on Dispatchers.IO, outside the rule's idling, so screens are awaited by text.
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls the node into view first, so buttons below the visible part of the screen can still
     * be clicked.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun tab(label: String) = rule.onNodeWithText(label).performClick()

    // The close icon has no label; it is the one clickable node without text.
    private fun close(): SemanticsNodeInteraction =
        rule.onNode(hasClickAction() and !hasText("", substring = true)).performClick()

    /**
     * Consumes the next started activity and checks that it is a chooser wrapping ACTION_SEND with
     * a read grant on a stream URI. It returns that inner intent together with the file the URI's
     * last path segment names under cacheDir/reports.
     */
    private fun sharedFile(): Pair<Intent, File> {
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Drops the file name after the last slash, so only the authority and the reports path
        // prefix are compared.
        assertEquals("content://com.pelvador.aruco.fileprovider/reports/", uri.toString().substringBeforeLast('/') + "/")
        return send to File(app.cacheDir, "reports/" + uri.lastPathSegment)
    }

    @Test
    fun simulationDemoReportKeepsItsMarkWhenTheMemoIsEditedAndBackReturnsToTheQueue() {
        tab("설정")
        tap("시뮬레이션 테스트실")
        tap("② 전체 데모 (카메라 없음 → 리포트)")
        waitFor("PDM REPORT (SIMULATION)")
        rule.onNodeWithText("국가 AI컴퓨팅센터").assertExists()
        rule.onNodeWithText("항타 5회 관입량 (원청·가온테크 PDAM)").assertExists()
        rule.onNodeWithText("Set data").assertExists()
        // single() fails unless the demo left exactly one history entry.
        val sessionId = runBlocking { repo.listHistory() }.single().sessionId

        tap("메모 편집")
        // The surrounding spaces are entered on purpose; the memo shown and the memo stored are
        // both expected trimmed.
        rule.onNode(hasSetTextAction()).performTextReplacement("  두부 파손 확인 ")
        rule.onNodeWithText("저장").performClick()
        waitFor("Memo: 두부 파손 확인")
        rule.onNodeWithText("PDM REPORT (SIMULATION)").assertExists()
        runBlocking {
            assertEquals("두부 파손 확인", repo.getReport(sessionId)!!.memo)
            assertTrue(repo.isSimulationReport(sessionId))
        }

        // Closing the report goes back to the work queue screen.
        close()
        waitFor("남은 작업", substring = true)
    }

    @Test
    fun storedReportFromHistoryIsJudgedAgainstItsLimitAndExportsPdfAndCsv() {
        // The work area contains a comma and the pile type contains quotes, so the CSV export has
        // to quote these fields and double the inner quotes.
        val sample = SampleReportFactory.fromSession(
            ProjectInfo("한강교", workArea = "A,B동"),
            MeasurementParams(pileNumber = "P-7", pileType = "PHC \"A\"", targetLimitMm = "6"),
        )
        // Listed out of order, blow 3 and 5 missing, a sixth with no column.
        val report = sample.copy(
            blows = listOf(BlowResult(2, 5.8, 12.9), BlowResult(1, 7.1, 7.1), BlowResult(4, 5.2, 18.1), BlowResult(6, 3.3, 21.4)),
            memo = "재타, 확인",
        )
        runBlocking {
            repo.saveReport(report, "sess-0001-abcdef")
            repo.saveReport(SampleReportFactory.fromSession(ProjectInfo("한강교"), MeasurementParams("P-9")), "gone-0002")
        }
        // Removes only the stored JSON for the second session, so history still lists it but its
        // report can no longer load.
        File(app.filesDir, "pdm_data/reports/gone-0002.json").delete()

        // A listed session whose report is gone shows the screen's message.
        tab("결과")
        waitFor("한강교 · 말뚝 P-9")
        rule.onNodeWithText("한강교 · 말뚝 P-9").performClick()
        waitFor("이 세션의 분석 결과가 없습니다", substring = true)
        close()
        waitFor("남은 작업", substring = true)

        tab("결과")
        waitFor("한강교 · 말뚝 P-7")
        rule.onNodeWithText("한강교 · 말뚝 P-7").performClick()
        waitFor("PDM REPORT")
        rule.onNodeWithText("관리치 초과").assertExists()
        // Text matching is exact, so the "관리치 초과" label is not counted here. Only blow 1, at 7.1
        // mm against the 6 mm limit, shows the bare label.
        assertEquals(1, rule.onAllNodesWithText("초과").fetchSemanticsNodes().size)
        assertEquals(2, rule.onAllNodesWithText("적합").fetchSemanticsNodes().size)
        rule.onNodeWithText("Memo: 재타, 확인").assertExists()

        tap("PDF로 공유 (원청 제출)")
        rule.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val (pdfSend, pdf) = sharedFile()
        assertEquals("application/pdf", pdfSend.type)
        // The name keeps only the first eight characters of the session id, "sess-000".
        assertEquals("pdm_sess-000.pdf", pdf.name)
        // The shadow writes a header plus one line per finished page, so this is a single page of
        // 595 by 842.
        assertEquals("%PDF-1.4\n%page 595x842\n", pdf.readText())

        tap("가온테크 PDAM CSV (엑셀 연동)")
        rule.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val (csvSend, csv) = sharedFile()
        assertEquals("text/csv", csvSend.type)
        assertEquals("northwind_pdm_sess-000.csv", csv.name)
        val bytes = csv.readBytes()
        // The file starts with the UTF-8 byte order mark, so the payload is decoded from byte 3
        // on.
        assertTrue(bytes.take(3) == listOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()))
        val lines = String(bytes, 3, bytes.size - 3).split("\n")
        assertEquals(
            "시공일자,시공구역,말뚝종류,시공공법,시공위치,말뚝번호,파일규격(D),말뚝길이(m),해머종류,해머중량(Ton),낙하높이(m)," +
                "관리기준(mm),1회,2회,3회,4회,5회,평균관입,총관입량,최종관입,GPS,메모",
            lines[0],
        )
        // Blows are placed by their index, so columns 3 and 5 stay empty and blow 6 gets no
        // column. The GPS pair is quoted for its comma. In the memo, the comma comes out as a
        // space instead of being quoted.
        assertEquals(
            "2026-09-21,\"A,B동\",\"PHC \"\"A\"\"\",,,P-7,,,,,,6,7.1,5.8,,5.2,,6.2,21.4,30.9,\"34.88875303,126.41726493\",재타  확인",
            lines[1],
        )
        // The row ends in a newline, so splitting leaves one empty last element.
        assertEquals("", lines[2])
    }
}
