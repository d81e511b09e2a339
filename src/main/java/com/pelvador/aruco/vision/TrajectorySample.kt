/*
 * Pairs a frame index with a vertical position in millimetres and a time value that defaults to
 * zero.
 */
package com.pelvador.aruco.vision

data class TrajectorySample(
    val frameIndex: Int,
    val yMm: Double,
    val tMs: Long = 0L,
)
