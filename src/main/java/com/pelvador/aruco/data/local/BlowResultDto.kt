/*
 * Holds one blow's index and set values; the rebound may be null.
 */
package com.pelvador.aruco.data.local

data class BlowResultDto(
    val blowIndex: Int,
    val netSetMm: Double,
    val cumulativeSetMm: Double,
    val reboundMm: Double?,
)
