/*
 * Keeps a window of recent marker distances and, on each update, combines the smoothed distance
 * with the caller's detection, pose and homography flags into an AutoEnvironmentStatus. The window
 * persists between calls until reset, so earlier readings keep shaping later results.
 */
package com.pelvador.aruco.engine

import com.pelvador.aruco.camera.CameraIntrinsics

/**
 * 환경 자동셋팅: 마커 인식 + 자세 안정 + 호모그래피 + 거리 조건 충족 시 ready.
 *
 * - [applyFieldDistanceGate] true: 평활 거리가 [minM, maxM] 밖이면 [AutoEnvironmentStatus.ready] 불가.
 * - false: 마커가 보이고 거리값만 있으면 거리 조건 충족.
 */
class AutoEnvironmentCalibrator(
    private val minM: Double = CameraIntrinsics.MIN_WORKING_DISTANCE_M,
    private val maxM: Double = CameraIntrinsics.MAX_WORKING_DISTANCE_M,
    private val smoothN: Int = 15
) {
    private val distances = ArrayDeque<Double>()

    fun reset() {
        distances.clear()
    }

    fun update(
        detected: Boolean,
        poseStable: Boolean,
        homographyReady: Boolean,
        rawDistanceM: Double?,
        mmPerPixel: Double?,
        hardwareLocked: Boolean,
        applyFieldDistanceGate: Boolean,
    ): AutoEnvironmentStatus {
        // Only detected readings between 0.4 and 20 m enter the window, and it holds at most
        // smoothN of them, oldest dropped first.
        if (detected && rawDistanceM != null && rawDistanceM in 0.4..20.0) {
            distances.addLast(rawDistanceM)
            while (distances.size > smoothN) {
                distances.removeFirst()
            }
        }
        // With five or more stored readings the window mean is used. Otherwise the raw value is
        // used, even one rejected above: 25.0 m with three stored gives 25.0, which is marked too
        // far.
        val smooth = when {
            distances.size >= 5 -> distances.average()
            else -> rawDistanceM
        }
        val tooFar = smooth != null && smooth > maxM
        val tooClose = smooth != null && smooth < minM
        val distanceOk = if (!applyFieldDistanceGate) {
            detected && smooth != null
        } else {
            smooth != null && smooth in minM..maxM
        }
        // hardwareLocked and mmPerPixel are only passed through and never affect ready.
        val ready = detected && poseStable && homographyReady && distanceOk
        return AutoEnvironmentStatus(
            markerSeen = detected,
            poseStable = poseStable,
            homographyReady = homographyReady,
            distanceM = smooth,
            distanceOk = distanceOk,
            hardwareLocked = hardwareLocked,
            ready = ready,
            mmPerPixel = mmPerPixel,
            tooFar = tooFar,
            tooClose = tooClose,
        )
    }
}
