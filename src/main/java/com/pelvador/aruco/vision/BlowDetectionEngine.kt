/*
 * Wraps PileSetEngine so that a marker trajectory is turned into a list of BlowResult.
 */
package com.pelvador.aruco.vision

import com.pelvador.aruco.domain.model.BlowResult
import com.pelvador.aruco.engine.PileSetEngine

class BlowDetectionEngine(
    velocityThresholdMmPerFrame: Double = 0.35,
    stabilizationWindow: Int = 8,
    minImpactFrames: Int = 2,
) {
    private val engine = PileSetEngine(
        settleWindow = stabilizationWindow.coerceAtLeast(8),
        minImpactFrames = minImpactFrames,
    )

    fun detectBlows(samples: List<TrajectorySample>): List<BlowResult> =
        engine.analyze(samples).toBlowResults()
}
