/*
 * Cuts a padded rectangle around a detected marker out of a grayscale frame. The result shares the
 * frame's pixel data instead of copying it. Corners found inside the crop can be mapped back to
 * frame coordinates with shiftCornersToFullImage, using the offsets in RoiCropResult.
 * upscaleSmallRoi enlarges crops whose shorter side is below a threshold.
 */
package com.pelvador.aruco.vision

import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.min

object MarkerRoiCropper {

    fun crop(
        gray: Mat,
        corners: MatOfPoint2f,
        marginRatio: Double = 0.45,
    ): RoiCropResult? {
        val pts = corners.toArray()
        if (pts.size < 4) return null

        val minX = pts.minOf { it.x }
        val maxX = pts.maxOf { it.x }
        val minY = pts.minOf { it.y }
        val maxY = pts.maxOf { it.y }

        // Margin is proportional to the marker's extent on each axis
        val padX = (maxX - minX) * marginRatio
        val padY = (maxY - minY) * marginRatio
        // Clamping keeps the rectangle inside the frame, with width and height of at least 1. For
        // example, corners spanning x 100..200 with ratio 0.45 get 45 px of padding, giving x0 =
        // 55 and x1 = 245 on a frame that is wide enough.
        val x0 = (minX - padX).toInt().coerceIn(0, gray.cols() - 1)
        val y0 = (minY - padY).toInt().coerceIn(0, gray.rows() - 1)
        val x1 = (maxX + padX).toInt().coerceIn(x0 + 1, gray.cols())
        val y1 = (maxY + padY).toInt().coerceIn(y0 + 1, gray.rows())

        val roi = Rect(x0, y0, x1 - x0, y1 - y0)
        val cropped = Mat(gray, roi)
        return RoiCropResult(cropped, x0, y0)
    }

    fun shiftCornersToFullImage(
        corners: MatOfPoint2f,
        offsetX: Int,
        offsetY: Int,
    ): MatOfPoint2f {
        val shifted = MatOfPoint2f()
        // The offsets are the crop origin, so adding them undoes the crop.
        val pts = corners.toArray().map { pt ->
            Point(pt.x + offsetX, pt.y + offsetY)
        }
        shifted.fromArray(*pts.toTypedArray())
        return shifted
    }

    /**
     * Scales both axes by the same factor so the shorter side reaches minSidePx; for example, a
     * 60x90 crop with 120 becomes 120x180. A crop that is already large enough is returned as the
     * same Mat.
     */
    fun upscaleSmallRoi(cropped: Mat, minSidePx: Int = 120): Mat {
        val minSide = min(cropped.cols(), cropped.rows())
        if (minSide >= minSidePx) return cropped

        val scale = minSidePx.toDouble() / minSide.toDouble()
        val upscaled = Mat()
        Imgproc.resize(cropped, upscaled, Size(), scale, scale, Imgproc.INTER_LINEAR)
        return upscaled
    }
}
