package com.pelvador.aruco.domain.usecase

import com.pelvador.aruco.domain.model.BlowResult
import com.pelvador.aruco.domain.model.MeasurementSession
import com.pelvador.aruco.domain.model.PdmReport
import com.pelvador.aruco.simulation.SyntheticTrajectoryGenerator
import com.pelvador.aruco.vision.BlowDetectionEngine
import java.time.LocalDate
import java.time.LocalTime

/**
 * 합성 궤적으로 항타 감지부터 PDM 리포트 생성까지 시뮬레이션.
 */
class OfficeSimulationUseCase {

    /**
     * isSimulation defaults to true, so every Result from execute is flagged as simulated.
     */
    data class Result(
        val sessionId: String,
        val report: PdmReport,
        val isSimulation: Boolean = true
    )

    fun execute(session: MeasurementSession): Result {
        val trajectory = SyntheticTrajectoryGenerator.generate()
        val blows = BlowDetectionEngine().detectBlows(trajectory)
        /**
         * finalBlows is never empty, so last() and the net set average below cannot fail.
         */
        val finalBlows = if (blows.isEmpty()) {
            // 엔진이 감지 못해도 시뮬레이션은 PDM이 항상 나오도록 폴백
            listOf(
                BlowResult(1, 6.3, 6.3, 1.0),
                BlowResult(2, 7.1, 13.4, 0.9),
                BlowResult(3, 5.8, 19.2, 0.8),
                BlowResult(4, 5.2, 24.4, 0.7),
                BlowResult(5, 6.5, 30.9, 1.0)
            )
        } else blows

        /**
         * GPS is a fixed coordinate, not a device reading. Unlike the real report builder,
         * reboundAvgSetMm here uses average() directly, so with no rebounds it becomes NaN rather
         * than null.
         */
        val report = PdmReport(
            projectInfo = session.projectInfo,
            measurementParams = session.measurementParams,
            testDate = LocalDate.now(),
            testTime = LocalTime.now(),
            blowCount = finalBlows.size,
            gpsLatitude = 37.5012,
            gpsLongitude = 127.0396,
            blows = finalBlows,
            finalSetMm = finalBlows.last().cumulativeSetMm,
            avgSetMm = finalBlows.map { it.netSetMm }.average(),
            reboundAvgSetMm = finalBlows.mapNotNull { it.reboundMm }.average(),
            standardSetMm = session.measurementParams.targetLimitMm.toDoubleOrNull() ?: 4.0
        )

        return Result(
            sessionId = session.id,
            report = report
        )
    }
}
