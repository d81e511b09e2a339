/*
 * Checks FileMeasurementRepository end to end on the app's files directory. Sessions and reports
 * round-trip as equal values, and history lists reports newest first by last save time, keeping
 * each simulation flag. A second instance sees and deletes what the first one wrote.
 */
package com.pelvador.aruco.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvador.aruco.data.repository.FileMeasurementRepository
import com.pelvador.aruco.domain.model.BlowResult
import com.pelvador.aruco.domain.model.MeasurementParams
import com.pelvador.aruco.domain.model.MeasurementSession
import com.pelvador.aruco.domain.model.ProjectInfo
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FileMeasurementRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The repository's data root. Deletion is checked by looking for sessions/<id>.json and
     * reports/<id>.json under it.
     */
    private val dir = File(app.filesDir, "pdm_data")

    @Test
    fun storesSessionsAndReportsAndKeepsTheHistoryNewestFirst() = runBlocking {
        val repo = FileMeasurementRepository(app)
        val session = MeasurementSession(
            "s1", ProjectInfo("한강교"), MeasurementParams("P-1"),
            savedBlows = listOf(BlowResult(1, 5.0, 5.0, 0.4)), lastCameraDistanceM = 2.5,
        )
        repo.saveSession(session)
        // Equality covers the saved blows and the last camera distance, so every field must
        // survive the file.
        assertEquals(session, repo.getSession("s1"))
        assertNull(repo.getSession("nope"))

        val report = SampleReportFactory.fromSession(ProjectInfo("한강교"), MeasurementParams("P-1"))
        // Saved without isSimulation, so s1 counts as a real measurement below.
        repo.saveReport(report, "s1")
        // History entries are ordered by the millisecond of saving.
        Thread.sleep(5)
        repo.saveReport(report.copy(measurementParams = MeasurementParams("P-2")), "s2", isSimulation = true)
        assertEquals(report, repo.getReport("s1"))
        assertEquals(listOf("s2", "s1"), repo.listHistory().map { it.sessionId })
        assertFalse(repo.isSimulationReport("s1"))
        assertTrue(repo.isSimulationReport("s2"))
        // An id with no report is not a simulation.
        assertFalse(repo.isSimulationReport("nope"))

        // An edited simulation report keeps its flag and moves to the top.
        Thread.sleep(5)
        repo.updateReport("s2") { it.copy(memo = "재타") }
        Thread.sleep(5)
        repo.updateReport("s1") { it.copy(memo = "확인") }
        assertEquals("재타", repo.getReport("s2")!!.memo)
        assertTrue(repo.isSimulationReport("s2"))
        val history = repo.listHistory()
        // s1 was updated last, so it now leads even though it was saved first.
        assertEquals(listOf("s1", "s2"), history.map { it.sessionId })
        assertEquals(listOf(false, true), history.map { it.isSimulation })
        // The pile number in history comes from each report's own params.
        assertEquals(listOf("P-1", "P-2"), history.map { it.pileNumber })
        // Updating an id with no report does nothing and leaves no report behind.
        repo.updateReport("nope") { it }
        assertNull(repo.getReport("nope"))

        // A fresh instance reads the same files.
        val again = FileMeasurementRepository(app)
        // Deleting through the new instance removes both files of s1 and leaves s2 with its edited
        // memo.
        again.deleteMeasurement("s1")
        assertFalse(File(dir, "sessions/s1.json").exists())
        assertFalse(File(dir, "reports/s1.json").exists())
        assertNull(again.getSession("s1"))
        assertNull(again.getReport("s1"))
        assertEquals(listOf("s2"), again.listHistory().map { it.sessionId })
        assertEquals("재타", again.getReport("s2")!!.memo)
    }
}
