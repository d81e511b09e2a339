/*
 * Runs ArUcoAnalyzer over one recording and condenses its blows into a PdmReport stamped with the
 * current date and time. If no blow is detected, one blow built from the maximum penetration is
 * used instead, so the report never has zero blows. The final, average and rebound-average sets
 * all come from that blow list, which is returned alongside the report.
 */
package com.pelvador.aruco.domain.usecase

import com.pelvador.aruco.domain.model.BlowResult
import com.pelvador.aruco.domain.model.MeasurementParams
import com.pelvador.aruco.domain.model.PdmReport
import com.pelvador.aruco.domain.model.ProjectInfo
import com.pelvador.aruco.vision.ArUcoAnalyzer
import java.io.File
import java.time.LocalDate
import java.time.LocalTime

/**
 * [videoFile]을 [ArUcoAnalyzer]로 분석해 [PdmReport]로 집계.
 *
 * ArUcoAnalyzer가 타격을 하나도 찾지 못하면 측정된 최대 관입량으로
 * BlowResult 하나를 만든다.
 */
class AnalyzeRecordingUseCase(
    private val minDistanceM: Double = 3.0,
    private val maxDistanceM: Double = 6.0
) {
    data class Result(val report: PdmReport, val blows: List<BlowResult>)

    fun execute(
        videoFile: File,
        markerSizeMm: Double,
        projectInfo: ProjectInfo,
        measurementParams: MeasurementParams,
        gpsLatitude: Double? = null,
        gpsLongitude: Double? = null,
        onProgress: (Int) -> Unit
    ): Result {
        val analysis = ArUcoAnalyzer(
            markerSizeMm      = markerSizeMm,
            minDistanceM      = minDistanceM,
            maxDistanceM      = maxDistanceM
        ).analyze(videoFile, onProgress)

        /**
         * Example: with no detected blows and a maximum penetration of 12.5 mm, the list holds one
         * blow (index 1) whose net and cumulative sets are both 12.5 mm, so blowCount is 1.
         */
        val blows: List<BlowResult> = if (analysis.blows.isNotEmpty()) {
            analysis.blows
        } else {
            // Fallback: 최대 관입량으로 BlowResult 1개 생성
            listOf(
                BlowResult(
                    blowIndex        = 1,
                    netSetMm         = analysis.maxPenetrationMm,
                    cumulativeSetMm  = analysis.maxPenetrationMm
                )
            )
        }

        /**
         * The final set is the analyzer's cumulative value on the last blow, not a sum computed
         * here.
         */
        val cumulativeSet = blows.lastOrNull()?.cumulativeSetMm ?: analysis.maxPenetrationMm
        /**
         * Mean of the net sets: for example, 3.0, 4.0 and 5.0 mm average to 4.0 mm.
         */
        val averageBlow   = if (blows.isNotEmpty()) blows.map { it.netSetMm }.average() else analysis.maxPenetrationMm
        /**
         * Blows without a rebound are skipped, and if none has one the average stays null rather
         * than 0.
         */
        val reboundList   = blows.mapNotNull { it.reboundMm }
        val avgRebound    = if (reboundList.isNotEmpty()) reboundList.average() else null

        /**
         * If targetLimitMm is not numeric text, the standard set falls back to 4.0 mm; "2.5" gives
         * 2.5.
         */
        val report = PdmReport(
            projectInfo        = projectInfo,
            measurementParams  = measurementParams,
            testDate           = LocalDate.now(),
            testTime           = LocalTime.now(),
            blowCount          = blows.size,
            gpsLatitude        = gpsLatitude,
            gpsLongitude       = gpsLongitude,
            blows              = blows,
            finalSetMm         = cumulativeSet,
            avgSetMm           = averageBlow,
            reboundAvgSetMm    = avgRebound,
            standardSetMm      = measurementParams.targetLimitMm.toDoubleOrNull() ?: 4.0,
            cameraDistanceM    = analysis.estimatedDistanceM,
            mmPerPixel         = analysis.mmPerPixel
        )
        return Result(report, blows)
    }
}
