/*
 * Maps image pixel coordinates onto the flat plane of a square marker, measured in millimetres.
 * calibrate builds a perspective transform from four detected corners to a square of side
 * markerSizeMm and stores it. imageToMarkerMm applies that stored transform to one point and
 * returns null until calibrate has run. release frees the native matrix and returns the object to
 * the uncalibrated state.
 */
package com.pelvador.aruco.vision

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.imgproc.Imgproc

class MarkerHomographyCalibrator(private val markerSizeMm: Double) {

    private var imageToMarker: Mat? = null

    val isCalibrated: Boolean get() = imageToMarker != null

    fun calibrate(imageCorners: MatOfPoint2f): Boolean {
        // The image corners must come in this same order (origin, +x, opposite corner, +y), so
        // that a pixel at the second image corner maps to (markerSizeMm, 0).
        val markerCorners = MatOfPoint2f(
            Point(0.0, 0.0),
            Point(markerSizeMm, 0.0),
            Point(markerSizeMm, markerSizeMm),
            Point(0.0, markerSizeMm),
        )
        val h = Imgproc.getPerspectiveTransform(imageCorners, markerCorners)
        markerCorners.release()
        // The previous transform is freed before it is replaced, since Mat memory is native and
        // the garbage collector does not reclaim it.
        imageToMarker?.release()
        imageToMarker = h
        return true
    }

    fun imageToMarkerMm(imageX: Double, imageY: Double): Point? {
        val h = imageToMarker ?: return null
        val src = MatOfPoint2f(Point(imageX, imageY))
        val dst = MatOfPoint2f()
        Core.perspectiveTransform(src, dst, h)
        src.release()
        val pt = dst.toArray().firstOrNull()
        dst.release()
        return pt
    }

    fun release() {
        imageToMarker?.release()
        imageToMarker = null
    }
}
