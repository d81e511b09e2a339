/*
 * Carries one blow's net and cumulative set in millimetres, with optional rebound and peak values.
 */
package com.pelvador.aruco.domain.model

data class BlowResult(
    val blowIndex: Int,
    val netSetMm: Double,
    val cumulativeSetMm: Double,
    val reboundMm: Double? = null,
    val peakSetMm: Double? = null
)
