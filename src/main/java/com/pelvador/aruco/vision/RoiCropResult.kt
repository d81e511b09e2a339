package com.pelvador.aruco.vision

import org.opencv.core.Mat

/**
 * 마커 주변 ROI 크롭 결과.
 * offsetX/Y: ROI 시작점 (전체 프레임 좌표계).
 */
data class RoiCropResult(
    val croppedGray: Mat,
    val offsetX: Int,
    val offsetY: Int,
)
