/*
 * Analyzes a clip expected to hold one blow and continues the cumulative set from the blows
 * already recorded. The caller supplies the blow index, and only the analyzer's first detected
 * blow is used, with the maximum penetration as the fallback.
 */
package com.pelvador.aruco.domain.usecase

import com.pelvador.aruco.domain.model.BlowResult
import com.pelvador.aruco.vision.ArUcoAnalyzer
import java.io.File

/**
 * Analyzes a video clip to extract the net set for a single blow via ArUco tracking.
 * Returns the net set and rebound if detectable.
 */
class AnalyzeSingleBlowUseCase(
    private val minDistanceM: Double = 3.0,
    private val maxDistanceM: Double = 6.0
) {
    data class Result(
        val blowIndex: Int,
        val netSetMm: Double,
        val cumulativeSetMm: Double,
        val reboundMm: Double?,
        val estimatedDistanceM: Double?,
        val mmPerPixel: Double?
    )

    fun execute(
        videoFile: File,
        markerSizeMm: Double,
        blowIndex: Int,
        priorBlows: List<BlowResult>,
        onProgress: (Int) -> Unit
    ): Result {
        val analysis = ArUcoAnalyzer(
            markerSizeMm      = markerSizeMm,
            minDistanceM      = minDistanceM,
            maxDistanceM      = maxDistanceM
        ).analyze(videoFile, onProgress)

        /**
         * Any later blows detected in the same clip are ignored.
         */
        val detectedBlow = analysis.blows.firstOrNull()
        /**
         * If no blow is detected, the net set falls back to the maximum penetration and the
         * rebound is null.
         */
        val netSet       = detectedBlow?.netSetMm  ?: analysis.maxPenetrationMm
        val rebound      = detectedBlow?.reboundMm
        /**
         * Example: a prior cumulative of 10.0 mm plus a net set of 2.5 mm gives 12.5 mm; with no
         * prior blows the base is 0.0.
         */
        val priorCum     = priorBlows.lastOrNull()?.cumulativeSetMm ?: 0.0

        return Result(
            blowIndex          = blowIndex,
            netSetMm           = netSet,
            cumulativeSetMm    = priorCum + netSet,
            reboundMm          = rebound,
            estimatedDistanceM = analysis.estimatedDistanceM,
            mmPerPixel         = analysis.mmPerPixel
        )
    }
}
