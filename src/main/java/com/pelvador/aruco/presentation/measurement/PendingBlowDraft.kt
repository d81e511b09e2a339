/*
 * Carries one blow's millimetre values as text, keyed by blowIndex.
 */
package com.pelvador.aruco.presentation.measurement

data class PendingBlowDraft(
    val blowIndex: Int,
    val netSetMm: String,
    val cumulativeSetMm: String,
    val reboundMm: String,
)
