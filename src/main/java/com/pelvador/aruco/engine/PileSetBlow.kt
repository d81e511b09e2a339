/*
 * Holds one blow's peak, rebound, net and cumulative set, and maps them positionally into a
 * BlowResult.
 */
package com.pelvador.aruco.engine

import com.pelvador.aruco.domain.model.BlowResult

data class PileSetBlow(
    val blowIndex: Int,
    val peakSetMm: Double,
    val reboundMm: Double,
    val netSetMm: Double,
    val cumulativeSetMm: Double,
) {
    fun toBlowResult(): BlowResult = BlowResult(
        blowIndex,
        netSetMm,
        cumulativeSetMm,
        reboundMm,
        peakSetMm,
    )
}
