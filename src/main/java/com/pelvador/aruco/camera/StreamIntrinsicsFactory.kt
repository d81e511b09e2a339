/*
 * Derives pixel intrinsics for an output stream from physical lens and sensor data. It treats the
 * stream as a centred crop of the active pixel array at the stream's aspect ratio. It then scales
 * the sensor size to that crop and converts the focal length from millimetres to pixels on each
 * axis. Null is returned for non-positive inputs or for results that look implausible.
 */
package com.pelvador.aruco.camera

object StreamIntrinsicsFactory {

    fun fromSensor(
        focalMm: Double,
        sensorWidthMm: Double,
        sensorHeightMm: Double,
        activeWidthPx: Int,
        activeHeightPx: Int,
        streamWidthPx: Int,
        streamHeightPx: Int,
    ): StreamIntrinsics? {
        if (focalMm <= 0.0 || sensorWidthMm <= 0.0 || sensorHeightMm <= 0.0) return null
        if (activeWidthPx <= 0 || activeHeightPx <= 0) return null
        if (streamWidthPx <= 0 || streamHeightPx <= 0) return null

        val targetRatio = streamWidthPx.toDouble() / streamHeightPx.toDouble()
        val activeRatio = activeWidthPx.toDouble() / activeHeightPx.toDouble()

        val cropWidthPx: Double
        val cropHeightPx: Double
        // Arrays wider than the stream keep full height; otherwise full width is kept, e.g.
        // 4000×3000 cropped to 16:9 gives 4000×2250.
        if (activeRatio > targetRatio) {
            cropHeightPx = activeHeightPx.toDouble()
            cropWidthPx = cropHeightPx * targetRatio
        } else {
            cropWidthPx = activeWidthPx.toDouble()
            cropHeightPx = cropWidthPx / targetRatio
        }

        // active array → 크롭된 센서 영역 스케일
        val sensorActiveCropWidthMm = sensorWidthMm * cropWidthPx / activeWidthPx.toDouble()
        val sensorActiveCropHeightMm = sensorHeightMm * cropHeightPx / activeHeightPx.toDouble()
        if (sensorActiveCropWidthMm <= 0.0 || sensorActiveCropHeightMm <= 0.0) return null

        val fx = focalMm / sensorActiveCropWidthMm * streamWidthPx.toDouble()
        val fy = focalMm / sensorActiveCropHeightMm * streamHeightPx.toDouble()
        val cx = streamWidthPx.toDouble() / 2.0
        val cy = streamHeightPx.toDouble() / 2.0

        // Rejects focal lengths outside 200–20000 px, or with fx and fy more than 25% apart.
        if (fx !in 200.0..20000.0 || fy !in 200.0..20000.0) return null
        val ratioErr = kotlin.math.abs(fx - fy) / fx
        if (ratioErr > 0.25) return null

        return StreamIntrinsics(fx, fy, cx, cy, streamWidthPx, streamHeightPx)
    }

}
