/*
 * Keeps one shared focal-length binding and uses it to turn a marker's pixel side into a distance
 * or millimetres per pixel. A binding stores a focal length with the image size it was measured
 * at, plus a principal point. focalLengthPxForImageWidth rescales that focal length linearly to
 * the requested frame size, and with no binding falls back to 1400 px at 1920 px. clearBind
 * restores the unbound defaults.
 */
package com.pelvador.aruco.camera

/**
 * 거리 추정.
 *
 * 아래 초점/센서 상수는 참고용. 실제 거리 계산은 바인딩된 초점거리(bind) 우선.
 */
object CameraIntrinsics {
    // 기본 영상 크기 1920×1080 (16:9) — 거리 추정 기준
    const val VIDEO_WIDTH_PX = 1920
    const val VIDEO_HEIGHT_PX = 1080

    // 초점 / 센서 참고값
    const val FOCAL_LENGTH_PX_1080P = 1400.0
    const val SENSOR_HEIGHT_MM = 4.8

    @Volatile
    private var boundFocalPx: Double? = null

    @Volatile
    private var boundAtWidthPx: Int = VIDEO_WIDTH_PX

    @Volatile
    var boundFx: Double? = null
        private set

    @Volatile
    var boundFy: Double? = null
        private set

    @Volatile
    var boundCx: Double = VIDEO_WIDTH_PX / 2.0
        private set

    @Volatile
    var boundCy: Double = VIDEO_HEIGHT_PX / 2.0
        private set

    fun bindStream(stream: StreamIntrinsics) {
        boundFocalPx = stream.focalPx
        // 초점거리는 스트림 장변 기준으로 스케일
        boundAtWidthPx = maxOf(stream.streamWidth, stream.streamHeight)
        boundFx = stream.fx
        boundFy = stream.fy
        boundCx = stream.cx
        boundCy = stream.cy
    }

    /** 공칭 거리 5m. */
    const val NOMINAL_DISTANCE_M = 5.0

    /** 대략적인 작동 거리 범위. */
    const val MIN_WORKING_DISTANCE_M = 1.5
    const val MAX_WORKING_DISTANCE_M = 6.0

    fun estimateDistanceM(
        markerSizeMm: Double,
        markerSidePx: Double,
        imageWidthPx: Int = VIDEO_WIDTH_PX,
        imageHeightPx: Int = 0,
    ): Double? {
        if (markerSizeMm <= 0.0 || markerSidePx <= 0.0) return null
        // Takes the longer frame side, matching how bindStream stores its reference; zero or less
        // falls back to 1920.
        val fPx = focalLengthPxForImageWidth(maxOf(imageWidthPx, imageHeightPx).let { if (it <= 0) VIDEO_WIDTH_PX else it })
        // Example, unbound at 1920 px: a 100 mm marker 70 px wide gives 1400×100/70/1000 = 2.0 m.
        return fPx * markerSizeMm / markerSidePx / 1000.0 // distance(m) = f_px × 마커크기(mm) / 픽셀변 / 1000
    }

    @Suppress("unused")
    fun bindFocalPx(focalPx: Double, atWidthPx: Int) {
        // Below 200 px or with no width, the call is ignored and the old binding stays.
        if (focalPx < 200.0 || atWidthPx <= 0) return
        boundFocalPx = focalPx
        boundAtWidthPx = atWidthPx
        boundFx = focalPx
        boundFy = focalPx
        boundCx = atWidthPx / 2.0
        // Assumes 16:9, taking half of width×9/16, so 1920 gives 540.
        boundCy = atWidthPx * 9.0 / 32.0
    }

    fun clearBind() {
        boundFocalPx = null
        boundAtWidthPx = VIDEO_WIDTH_PX
        boundFx = null
        boundFy = null
        boundCx = VIDEO_WIDTH_PX / 2.0
        boundCy = VIDEO_HEIGHT_PX / 2.0
    }

    fun focalLengthPxForImageWidth(imageWidthPx: Int): Double {
        val w = imageWidthPx.takeIf { it > 0 } ?: VIDEO_WIDTH_PX
        val base = boundFocalPx
        return if (base != null && boundAtWidthPx > 0) {
            // Example: 1500 px bound at 1920 and asked at 1280 gives 1500×1280/1920 = 1000 px.
            base * w / boundAtWidthPx
        } else {
            FOCAL_LENGTH_PX_1080P * w / VIDEO_WIDTH_PX
        }
    }

    fun mmPerPixel(markerSizeMm: Double, markerSidePx: Double): Double? {
        if (markerSizeMm <= 0.0 || markerSidePx <= 0.0) return null
        return markerSizeMm / markerSidePx
    }
}
