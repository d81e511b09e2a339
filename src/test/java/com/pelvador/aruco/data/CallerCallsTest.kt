/*
 * Checks that SampleReportFactory builds its report from the project and params it is given. It
 * also checks that the in-memory repository updates only reports that already exist and deletes a
 * measurement's session and report together.
 */
package com.pelvador.aruco.data

import com.pelvador.aruco.data.repository.InMemoryMeasurementRepository
import com.pelvador.aruco.domain.model.MeasurementParams
import com.pelvador.aruco.domain.model.MeasurementSession
import com.pelvador.aruco.domain.model.ProjectInfo
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CallerCallsTest {

    @Test
    fun sampleReportCarriesTheCallersProjectAndLimit() {
        val project = ProjectInfo("한강교", workArea = "A동")
        val report = SampleReportFactory.fromSession(project, MeasurementParams("P-1", targetLimitMm = "7.5"))
        assertEquals(project, report.projectInfo)
        assertEquals("P-1", report.measurementParams.pileNumber)
        // The limit text "7.5" becomes the numeric standard set.
        assertEquals(7.5, report.standardSetMm, 0.0)
        assertEquals(listOf(1, 2, 3, 4, 5), report.blows.map { it.blowIndex })
        assertEquals(5, report.blowCount)
        assertEquals(report.blows.last().cumulativeSetMm, report.finalSetMm, 0.0)
        assertEquals(LocalDate.of(2026, 9, 21), report.testDate)
        // A limit that is not a plain number gives 4.0 instead.
        assertEquals(4.0, SampleReportFactory.fromSession(project, MeasurementParams(targetLimitMm = "약 5")).standardSetMm, 0.0)
    }

    @Test
    fun inMemoryRepositoryUpdatesOnlyExistingReports() = runBlocking {
        val repo = InMemoryMeasurementRepository()
        val report = SampleReportFactory.fromSession(ProjectInfo("한강교"), MeasurementParams("P-1"))
        // Updating an id that has no saved report creates nothing.
        repo.updateReport("s1") { report }
        assertNull(repo.getReport("s1"))

        repo.saveSession(MeasurementSession("s1", ProjectInfo(), MeasurementParams()))
        repo.saveReport(report, "s1", isSimulation = true)
        // Now that s1 has a report, the same call applies the change.
        repo.updateReport("s1") { it.copy(memo = "재타") }
        assertEquals("재타", repo.getReport("s1")!!.memo)
        assertEquals("s1", repo.getSession("s1")!!.id)

        // One delete removes both the session and the report.
        repo.deleteMeasurement("s1")
        assertNull(repo.getSession("s1"))
        assertNull(repo.getReport("s1"))
    }
}
