package com.pelvador.aruco.camera

/**
 * Pinhole intrinsics for one stream size; focalPx is the mean of fx and fy.
 */
data class StreamIntrinsics(
    val fx: Double,
    val fy: Double,
    val cx: Double,
    val cy: Double,
    val streamWidth: Int,
    val streamHeight: Int,
) {
    val focalPx: Double get() = (fx + fy) / 2.0
}
