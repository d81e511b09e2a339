package com.pelvador.aruco.vision

import org.opencv.core.Point

/**
 * Only detected is required; a frame without a marker keeps the null, false and 0 defaults.
 */
data class MarkerFrameResult(
    val detected: Boolean,
    val cornersImagePx: List<Point>? = null,
    val centerImagePx: Point? = null,
    val centerMarkerMmY: Double? = null,
    val sideLengthPx: Double? = null,
    val distanceM: Double? = null,
    val mmPerPixel: Double? = null,
    val distanceInRange: Boolean = false,
    val imageWidth: Int = 0,
    val imageHeight: Int = 0,
    /** 안정된 캘리브레이션 여부 */
    val calibrationStable: Boolean = false,
    /** 연속으로 성공한 프레임 수 */
    val consecutiveHits: Int = 0,
    /** 측면 비율 평균 오차 (정사각형 기대 시 ~0이 좋음) */
    val aspectError: Double? = null,
    /** 인식된 마커 ID */
    val markerId: Int? = null,
)
