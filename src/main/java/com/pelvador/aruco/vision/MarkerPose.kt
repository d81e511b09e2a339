/*
 * Estimates the straight-line distance in metres from the camera to a square marker, using its
 * four pixel corners. distanceM chooses the intrinsics: it prefers the bound focal lengths from
 * CameraIntrinsics, falls back to a focal length derived from the longer image side, and puts the
 * principal point at the image centre. It tries solveDistanceM first. When the PnP solve yields
 * nothing, it falls back to a size-based estimate from the average side length in pixels.
 */
package com.pelvador.aruco.vision

import com.pelvador.aruco.camera.CameraIntrinsics
import org.opencv.calib3d.Calib3d
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.MatOfPoint2f
import org.opencv.core.MatOfPoint3f
import org.opencv.core.Point
import org.opencv.core.Point3
import kotlin.math.max

/**
 * ArUco 코너만으로 마커 → 카메라 **거리(m)** 추정 (solvePnP).
 * 코너 순서: 좌상, 우상, 우하, 좌하.
 */
object MarkerPose {

    /**
     * @param corners 4개 코너 픽셀 좌표
     * @param markerSizeMm 현실 마커 한 변 길이(mm)
     * @param imageWidth solvePnP + 초점거리 추정용 이미지 가로(px)
     * @param imageHeight solvePnP + 초점거리 추정용 이미지 세로(px)
     */
    fun distanceM(
        corners: List<Point>,
        markerSizeMm: Double,
        imageWidth: Int,
        imageHeight: Int,
    ): Double? {
        if (corners.size < 4 || markerSizeMm <= 0) return null
        // A 1920x1080 frame gives frameDim 1920 in either orientation, and a 0x0 frame still gives
        // 1.
        val frameDim = max(imageWidth, imageHeight).coerceAtLeast(1)
        val fx = CameraIntrinsics.boundFx
            ?: CameraIntrinsics.focalLengthPxForImageWidth(frameDim)
        val fy = CameraIntrinsics.boundFy ?: fx
        // When the size is known, the principal point is the image centre; for example, 1280x720
        // gives (640, 360). Otherwise the bound values are used.
        val cx = if (imageWidth > 0) imageWidth / 2.0 else CameraIntrinsics.boundCx
        val cy = if (imageHeight > 0) imageHeight / 2.0 else CameraIntrinsics.boundCy

        // A non-null PnP result is returned at once, so the size-based estimate runs only when
        // solving fails.
        solveDistanceM(corners, markerSizeMm, fx, fy, cx, cy)?.let { return it }

        return CameraIntrinsics.estimateDistanceM(
            markerSizeMm = markerSizeMm,
            markerSidePx = averageSide(corners),
            imageWidthPx = imageWidth,
            imageHeightPx = imageHeight,
        )
    }

    fun solveDistanceM(
        corners: List<Point>,
        markerSizeMm: Double,
        fx: Double,
        fy: Double,
        cx: Double,
        cy: Double,
    ): Double? {
        if (corners.size < 4 || fx <= 0 || fy <= 0) return null

        // The model corners lie on the z = 0 plane in millimetres, in the same order as the image
        // corners, so tvec comes back in millimetres.
        val objectPoints = MatOfPoint3f(
            Point3(0.0, 0.0, 0.0),
            Point3(markerSizeMm, 0.0, 0.0),
            Point3(markerSizeMm, markerSizeMm, 0.0),
            Point3(0.0, markerSizeMm, 0.0),
        )
        val imagePoints = MatOfPoint2f(*corners.take(4).toTypedArray())
        // This fills a row-major pinhole matrix [fx 0 cx; 0 fy cy; 0 0 1], and the distortion
        // coefficients below are all zero.
        val cameraMatrix = Mat(3, 3, CvType.CV_64FC1).apply {
            put(0, 0, fx, 0.0, cx, 0.0, fy, cy, 0.0, 0.0, 1.0)
        }
        val distCoeffs = MatOfDouble(0.0, 0.0, 0.0, 0.0, 0.0)
        val rvec = Mat()
        val tvec = Mat()

        return try {
            // false means there is no initial guess for rvec/tvec, and flag 0 selects the
            // iterative solver.
            val ok = Calib3d.solvePnP(
                objectPoints,
                imagePoints,
                cameraMatrix,
                distCoeffs,
                rvec,
                tvec,
                false,
                0,
            )
            if (!ok || tvec.empty() || tvec.rows() < 3) return null
            val x = tvec.get(0, 0)?.get(0) ?: return null
            val y = tvec.get(1, 0)?.get(0) ?: return null
            val z = tvec.get(2, 0)?.get(0) ?: return null
            // This is the Euclidean length of the translation converted from mm to m; for example,
            // tvec (30, 40, 1200) gives sqrt(2500 + 1440000) ≈ 1201.04 mm, which is about 1.201 m.
            kotlin.math.hypot(kotlin.math.hypot(x, y), z) / 1000.0
        } catch (_: Exception) {
            // Any OpenCV exception becomes null, which makes distanceM use the size-based
            // estimate.
            null
        } finally {
            // Every native Mat is released on each path, including the early returns inside try.
            objectPoints.release()
            imagePoints.release()
            cameraMatrix.release()
            distCoeffs.release()
            rvec.release()
            tvec.release()
        }
    }

    /**
     * Returns the mean of the four edge lengths in pixels, taken around the polygon in corner
     * order; fewer than four corners yields 0.0.
     */
    private fun averageSide(corners: List<Point>): Double {
        if (corners.size < 4) return 0.0
        fun side(a: Point, b: Point) = kotlin.math.hypot(a.x - b.x, a.y - b.y)
        return listOf(
            side(corners[0], corners[1]),
            side(corners[1], corners[2]),
            side(corners[2], corners[3]),
            side(corners[3], corners[0]),
        ).average()
    }
}
