package com.pelvador.aruco.domain.usecase

import com.pelvador.aruco.domain.model.BlowResult
import com.pelvador.aruco.vision.ArUcoAnalyzer
import java.io.File

/**
 * Analyzes a burst-mode video by running [ArUcoAnalyzer] once on the video,
 * then offsetting blow numbers from [startBlowIndex].
 *
 * The caller supplies [priorCumulativeMm] so each BlowResult.cumulativeSetMm
 * continues from the penetration already recorded before this burst.
 */
class AnalyzeBurstBlowsUseCase(
    private val minDistanceM: Double = 3.0,
    private val maxDistanceM: Double = 6.0
) {
    data class Result(
        val blows: List<BlowResult>,
        val detectedCount: Int,
        val expectedCount: Int,
        val estimatedDistanceM: Double?,
        val mmPerPixel: Double?,
        val maxPenetrationMm: Double
    )

    fun execute(
        videoFile: File,
        markerSizeMm: Double,
        expectedCount: Int,
        startBlowIndex: Int,
        priorCumulativeMm: Double,
        onProgress: (Int) -> Unit
    ): Result {
        val analyzed = ArUcoAnalyzer(
            markerSizeMm         = markerSizeMm,
            minDistanceM         = minDistanceM,
            maxDistanceM         = maxDistanceM
        ).analyze(videoFile, onProgress)

        // ArUcoAnalyzer already detected all blows; take only what we expect
        val keptBlows = analyzed.blows.take(expectedCount)

        // Recompute cumulative & offset blow numbers from the real session position
        var cumulative = priorCumulativeMm
        /**
         * Cumulative restarts from priorCumulativeMm, not from the analyzer's own totals. For
         * example, prior 12.0 with nets 2.0 and 3.0 gives 14.0 and 17.0, numbered startBlowIndex
         * and startBlowIndex + 1.
         */
        val renumbered = keptBlows.mapIndexed { idx, raw ->
            cumulative += raw.netSetMm
            BlowResult(
                blowIndex      = startBlowIndex + idx,
                netSetMm       = raw.netSetMm,
                cumulativeSetMm = cumulative,
                reboundMm      = raw.reboundMm,
                peakSetMm      = raw.peakSetMm
            )
        }

        /**
         * maxPenetrationMm covers the whole video, including any blows dropped by take.
         */
        return Result(
            blows             = renumbered,
            detectedCount     = renumbered.size,
            expectedCount     = expectedCount,
            estimatedDistanceM = analyzed.estimatedDistanceM,
            mmPerPixel        = analyzed.mmPerPixel,
            maxPenetrationMm  = analyzed.maxPenetrationMm
        )
    }
}
