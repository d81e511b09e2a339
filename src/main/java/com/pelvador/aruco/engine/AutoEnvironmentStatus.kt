/*
 * Immutable result of one calibrator update, holding its detection flags, smoothed distance, range
 * checks and readiness.
 */
package com.pelvador.aruco.engine

data class AutoEnvironmentStatus(
    val markerSeen: Boolean,
    val poseStable: Boolean,
    val homographyReady: Boolean,
    val distanceM: Double?,
    val distanceOk: Boolean,
    val hardwareLocked: Boolean,
    val ready: Boolean,
    val mmPerPixel: Double?,
    val tooFar: Boolean,
    val tooClose: Boolean,
)
