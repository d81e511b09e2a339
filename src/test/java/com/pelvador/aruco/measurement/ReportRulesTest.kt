/*
 * Tests how BuildPdmReportFromBlowsUseCase condenses saved blows into report figures, and how
 * BlowAnomalyChecker grades a blow against the limit. The report is built from blow results,
 * project info, measurement parameters and an optional camera distance. The checker takes net set,
 * limit and rebound, plus an optional rebound floor.
 */
package com.pelvador.aruco.measurement

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvador.aruco.domain.anomaly.AnomalyCode
import com.pelvador.aruco.domain.anomaly.AnomalySeverity
import com.pelvador.aruco.domain.anomaly.BlowAnomalyChecker
import com.pelvador.aruco.domain.model.BlowResult
import com.pelvador.aruco.domain.model.MeasurementParams
import com.pelvador.aruco.domain.model.ProjectInfo
import com.pelvador.aruco.domain.usecase.BuildPdmReportFromBlowsUseCase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ReportRulesTest {

    private val build = BuildPdmReportFromBlowsUseCase()
    private val project = ProjectInfo(projectName = "현장")

    @Test
    fun reportTakesFinalFromLastCumulativeAndAveragesNetsAndKnownRebounds() {
        // The last cumulative (9.6) differs from the sum of nets (9.0): the final set is the former.
        val blows = listOf(
            BlowResult(1, 2.0, 2.1, 0.4),
            BlowResult(2, 3.0, 5.3, null),
            BlowResult(3, 4.0, 9.6, 0.8),
        )
        // The limit arrives as the string "3.5" and is read as the standard set of 3.5 mm.
        val report = build.execute(blows, project, MeasurementParams(targetLimitMm = "3.5"), cameraDistanceM = 4.2)
        assertEquals(3, report.blowCount)
        assertEquals(9.6, report.finalSetMm, 1e-9)
        // The average uses every net: (2 + 3 + 4) / 3 = 3.0.
        assertEquals(3.0, report.avgSetMm, 1e-9)
        // Only known rebounds count: (0.4 + 0.8) / 2 = 0.6, and the null one is skipped.
        assertEquals(0.6, report.reboundAvgSetMm!!, 1e-9)
        assertEquals(3.5, report.standardSetMm, 1e-9)
        assertEquals(4.2, report.cameraDistanceM!!, 1e-9)

        // A limit that is not a number gives a standard set of 4.0 mm, and with no rebounds the
        // rebound average stays null.
        val noRebound = build.execute(listOf(BlowResult(1, 5.0, 5.0)), project, MeasurementParams(targetLimitMm = "관리치"))
        assertNull(noRebound.reboundAvgSetMm)
        assertEquals(4.0, noRebound.standardSetMm, 1e-9)

        // An empty blow list is refused with an IllegalArgumentException rather than yielding a
        // report.
        val empty = assertThrows(IllegalArgumentException::class.java) {
            build.execute(emptyList(), project, MeasurementParams())
        }
        assertEquals("저장된 항타 데이터가 없습니다.", empty.message)
    }

    @Test
    fun anomalyRulesGradeOverPenetrationAndLowRebound() {
        // Every check here uses a 4.0 mm limit.
        fun check(net: Double, rebound: Double?) =
            BlowAnomalyChecker.check(net, 4.0, rebound).map { it.code to it.severity }

        // Both bounds are inclusive: a net equal to the limit and a rebound of exactly 0.3 raise
        // nothing.
        assertEquals(emptyList<Any>(), check(4.0, 0.3))
        // A missing rebound is not graded.
        assertEquals(emptyList<Any>(), check(3.0, null))
        assertEquals(listOf(AnomalyCode.OVER_PENETRATION to AnomalySeverity.WARNING), check(4.1, 0.5))
        // 2.5 × 4 mm = 10 mm: at the line it is still a warning, above it critical.
        assertEquals(listOf(AnomalyCode.OVER_PENETRATION to AnomalySeverity.WARNING), check(10.0, 0.5))
        assertEquals(listOf(AnomalyCode.OVER_PENETRATION to AnomalySeverity.CRITICAL), check(10.1, 0.5))
        // A rebound just under the 0.3 mm floor is critical on its own.
        assertEquals(listOf(AnomalyCode.LOW_REBOUND to AnomalySeverity.CRITICAL), check(2.0, 0.29))
        // When both rules fire, over-penetration is listed before low rebound.
        assertEquals(
            listOf(
                AnomalyCode.OVER_PENETRATION to AnomalySeverity.CRITICAL,
                AnomalyCode.LOW_REBOUND to AnomalySeverity.CRITICAL,
            ),
            check(12.0, 0.1),
        )
        // A lower reboundMinMm moves the floor, so a 0.2 mm rebound passes at 0.1.
        assertTrue(BlowAnomalyChecker.check(3.0, 4.0, 0.2, reboundMinMm = 0.1).isEmpty())
    }
}
