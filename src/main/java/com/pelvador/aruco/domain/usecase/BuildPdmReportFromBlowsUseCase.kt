/*
 * Builds one PdmReport from a finished list of blow results and the caller's project, parameter,
 * GPS and camera values. The report is stamped with the current date and time.
 */
package com.pelvador.aruco.domain.usecase

import com.pelvador.aruco.domain.model.BlowResult
import com.pelvador.aruco.domain.model.MeasurementParams
import com.pelvador.aruco.domain.model.PdmReport
import com.pelvador.aruco.domain.model.ProjectInfo
import java.time.LocalDate
import java.time.LocalTime

/**
 * 측정 종료 후 PdmReport 생성.
 */
class BuildPdmReportFromBlowsUseCase {

    fun execute(
        blows: List<BlowResult>,
        projectInfo: ProjectInfo,
        measurementParams: MeasurementParams,
        gpsLatitude: Double? = null,
        gpsLongitude: Double? = null,
        cameraDistanceM: Double? = null,
        mmPerPixel: Double? = null,
        memo: String = ""
    ): PdmReport {
        // An empty list fails with IllegalArgumentException, because last() and the averages below
        // need at least one blow.
        require(blows.isNotEmpty()) { "저장된 항타 데이터가 없습니다." }

        // The final set is the last element's running total, so list order matters: blows ending
        // at cumulative 19.2 give 19.2.
        val totalSet = blows.last().cumulativeSetMm
        val avgSet = blows.map { it.netSetMm }.average()
        val rebounds = blows.mapNotNull { it.reboundMm }
        // Blows without a rebound are skipped. If none have one, the value stays null instead of
        // the NaN that average() returns on an empty list.
        val avgRebound = rebounds.takeIf { it.isNotEmpty() }?.average()

        // standardSetMm falls back to 4.0 when targetLimitMm does not parse as a number.
        return PdmReport(
            projectInfo = projectInfo,
            measurementParams = measurementParams,
            testDate = LocalDate.now(),
            testTime = LocalTime.now(),
            blowCount = blows.size,
            gpsLatitude = gpsLatitude,
            gpsLongitude = gpsLongitude,
            blows = blows,
            finalSetMm = totalSet,
            avgSetMm = avgSet,
            reboundAvgSetMm = avgRebound,
            standardSetMm = measurementParams.targetLimitMm.toDoubleOrNull() ?: 4.0,
            memo = memo,
            cameraDistanceM = cameraDistanceM,
            mmPerPixel = mmPerPixel
        )
    }
}
