/*
 * Finds one ArUco marker per camera or bitmap frame and turns its corners into measurements: pixel
 * side length, centre, distance, millimetres per pixel and a marker-plane coordinate. Each frame
 * becomes a grayscale Mat and goes through detectOnGray. That method searches either the full
 * frame or a crop around the previous corners, refines the chosen corners to sub-pixel precision
 * and updates the hit and miss streaks. The streaks, the last corners, the locked scale and the
 * homography calibrator carry over between calls, so frames must be fed one at a time and in
 * order. release or resetCalibration frees the native memory held between frames.
 */
package com.pelvador.aruco.vision

import android.graphics.Bitmap
import android.util.Log
import androidx.camera.core.ImageProxy
import com.pelvador.aruco.camera.CameraIntrinsics
import kotlin.math.abs
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.core.TermCriteria
import org.opencv.imgproc.Imgproc

/**
 * Per-frame ArUco detection with homography calibration.
 */
class ArUcoFrameDetector(
    private val markerSizeMm: Double,
    private val homographyCalibrator: MarkerHomographyCalibrator = MarkerHomographyCalibrator(markerSizeMm),
    private val minDistanceM: Double = 3.0,
    private val maxDistanceM: Double = 6.0
) {
    /**
     * Built once and reused for every full-frame and ROI search.
     */
    private val detector = ArUcoDetectorFactory.create(true)
    /**
     * Holds at most STABLE_WINDOW recent side lengths in pixels; their variation only feeds the
     * calibration log message.
     */
    private val recentSidePx = ArrayDeque<Double>()
    /**
     * Millimetres per pixel, fixed once a frame is calibrationStable; null means the scale is
     * recomputed from each frame's side length.
     */
    private var lockedScaleMmPerPx: Double? = null

    /**
     * Refined corners from the latest hit, owned here and released when replaced or when ROI
     * tracking resets.
     */
    private var lastCorners: MatOfPoint2f? = null
    /**
     * Set to true after STABLE_HITS + 5 hits in a row, so with STABLE_HITS = 3 the eighth
     * consecutive hit enables cropped searches.
     */
    private var useRoi = false
    /**
     * Hit and miss streaks exclude each other: a hit zeroes the miss count and a miss zeroes the
     * hit count.
     */
    private var consecutiveHits = 0
    private var consecutiveMisses = 0

    fun isCalibrated(): Boolean = homographyCalibrator.isCalibrated

    /**
     * Drops the homography, the hit streak, the side history, the locked scale and any ROI hint,
     * so the next detected frame starts calibration again.
     */
    fun resetCalibration() {
        homographyCalibrator.release()
        consecutiveHits = 0
        recentSidePx.clear()
        lockedScaleMmPerPx = null
        resetRoiTracking()
    }

    fun detect(imageProxy: ImageProxy): MarkerFrameResult {
        val gray = imageProxy.toGrayMat()
        // Rotating to display orientation makes corners, width and height match what the user
        // sees.
        val rotated = gray.rotatedToDisplay(imageProxy.imageInfo.rotationDegrees)
        try {
            return detectOnGray(rotated, rotated.cols(), rotated.rows())
        } finally {
            // rotatedToDisplay can hand back the same Mat, so the rotated one is released
            // separately only when it is a distinct object; otherwise gray would be released
            // twice.
            if (rotated !== gray) {
                rotated.release()
            }
            gray.release()
        }
    }

    /**
     * width and height default to the bitmap size but may be overridden; this changes only the
     * reported size and the distance estimate, not the pixels searched.
     */
    fun detect(bitmap: Bitmap, width: Int = bitmap.width, height: Int = bitmap.height): MarkerFrameResult {
        val rgba = Mat()
        val gray = Mat()
        return try {
            Utils.bitmapToMat(bitmap, rgba)
            // Bitmap pixels arrive as RGBA and are reduced to one channel before detection.
            Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY)
            detectOnGray(gray, width, height)
        } finally {
            rgba.release()
            gray.release()
        }
    }

    private fun detectOnGray(gray: Mat, width: Int, height: Int): MarkerFrameResult {
        // When the crop search fails, the full frame is searched in the same call, so a miss is
        // counted only when both searches fail.
        val detection = if (useRoi && lastCorners != null) {
            detectOnRoi(gray, lastCorners!!) ?: detectFullFrame(gray)
        } else {
            detectFullFrame(gray)
        }

        if (!detection.detected) {
            consecutiveMisses++
            consecutiveHits = 0
            // Keep ROI hints for a few misses, then fall back to a full-frame search.
            if (consecutiveMisses >= 8) {
                resetRoiTracking()
            }
            // A miss reports only the image size; no measurements are produced and the locked
            // scale is left as is.
            return MarkerFrameResult(detected = false, imageWidth = width, imageHeight = height, consecutiveHits = 0)
        }

        consecutiveMisses = 0
        consecutiveHits++

        if (consecutiveHits == 1) {
            // Runs only on the first hit of a streak, so it logs once after each run of misses.
            Log.i(
                TAG,
                "Locked ArUco id=${detection.markerId} " +
                    "${width}x$height side=${"%.0f".format(averageSideLengthPx(detection.cornersMat!!))}px"
            )
        }

        val corners = detection.cornersMat!!
        val pts = corners.toArray()
        // The centre is the plain mean of the four corners.
        val centerX = pts.map { it.x }.average()
        val centerY = pts.map { it.y }.average()
        val sidePx = averageSideLengthPx(corners)
        val aspectError = aspectError(corners)
        // With a window of 10, the eleventh hit pushes out the oldest side length.
        recentSidePx.addLast(sidePx)
        while (recentSidePx.size > STABLE_WINDOW) {
            recentSidePx.removeFirst()
        }
        val sideCv = coefficientOfVariation(recentSidePx)

        // A null aspect error counts as 1.0 and fails the 0.4 limit. Example: sides of 100, 100,
        // 100 and 140 px average 110, giving 140/110 - 1 ≈ 0.27, which passes once three hits are
        // in a row.
        val calibrationStable = consecutiveHits >= STABLE_HITS && (aspectError ?: 1.0) <= STABLE_ASPECT_MAX
        // Calibration runs on the first well-shaped hit. It does not wait for STABLE_HITS; only
        // the scale lock and calibrationStable do.
        if (!homographyCalibrator.isCalibrated && (aspectError ?: 1.0) <= STABLE_ASPECT_MAX) {
            homographyCalibrator.calibrate(corners)
            Log.i(
                TAG,
                "Homography calibrated after $consecutiveHits hits, " +
                    "side ~${"%.0f".format(sidePx)} px, cv=${"%.3f".format(sideCv)}"
            )
        }

        // Can be null when the calibrator gives no mapping, and centerMarkerMmY is then null.
        val markerPlane = markerPlaneY(pts)
        val mmPerPixel = currentMmPerPixel(sidePx, calibrationStable)
        // The pose-based distance comes first, and the side-length estimate from the intrinsics is
        // the fallback; if both are null the frame is reported out of range.
        val distanceM = MarkerPose.distanceM(pts.toList(), markerSizeMm, width, height)
            ?: CameraIntrinsics.estimateDistanceM(markerSizeMm, sidePx, width, height)
        // The range is inclusive, so with the defaults a distance of exactly 6.0 m is in range.
        val withinRange = distanceM != null && distanceM in minDistanceM..maxDistanceM

        // Only the newest corners are kept for the next ROI search; the native copy they replace
        // goes back now.
        lastCorners?.release()
        lastCorners = corners
        useRoi = consecutiveHits >= STABLE_HITS + 5

        return MarkerFrameResult(
            detected = true,
            cornersImagePx = pts.toList(),
            centerImagePx = Point(centerX, centerY),
            centerMarkerMmY = markerPlane?.y,
            sideLengthPx = sidePx,
            distanceM = distanceM,
            mmPerPixel = mmPerPixel,
            distanceInRange = withinRange,
            imageWidth = width,
            imageHeight = height,
            calibrationStable = calibrationStable,
            consecutiveHits = consecutiveHits,
            aspectError = aspectError,
            markerId = detection.markerId
        )
    }

    private fun detectFullFrame(gray: Mat): InternalDetection {
        val corners = mutableListOf<Mat>()
        val ids = Mat()
        val rejected = mutableListOf<Mat>()
        // Rejected candidates are not used beyond being released below.
        detector.detectMarkers(gray, corners, ids, rejected)
        val picked = pickBestMarker(corners, ids)
        // refineCorners copies the picked corners, so every Mat the detector filled can go back.
        val refined = picked?.let { refineCorners(gray, it.corners) }
        (corners + rejected + ids).forEach { it.release() }
        if (picked == null) return InternalDetection(false)
        return InternalDetection(
            detected = true,
            cornersMat = refined,
            markerId = picked.id
        )
    }

    private fun pickBestMarker(corners: List<Mat>, ids: Mat): PickedMarker? {
        // Rows of ids pair with entries of corners by index, and the shorter of the two bounds the
        // loop.
        if (corners.isEmpty() || ids.empty()) return null
        val n = minOf(corners.size, ids.rows())
        val candidates = (0 until n).mapNotNull { i ->
            val id = ids.get(i, 0)?.get(0)?.toInt() ?: return@mapNotNull null
            // Ids outside 0..49 are dropped, as are markers below MIN_SIDE_PX or above
            // MAX_ASPECT_ERROR; a null aspect error does not reject.
            if (id !in 0 until 50) return@mapNotNull null
            val side = averageSideLengthFromMat(corners[i])
            val aspect = aspectErrorFromMat(corners[i])
            if (side < ArUcoDetectorFactory.MIN_SIDE_PX ||
                (aspect != null && aspect > ArUcoDetectorFactory.MAX_ASPECT_ERROR)
            ) return@mapNotNull null
            PickedMarker(id, corners[i])
        }
        if (candidates.isEmpty()) return null
        // Markers with PREFERRED_ID win over all others whatever their size. Within the pool the
        // largest average side is chosen, so of 80 px and 120 px markers the 120 px one is picked.
        val idZero = candidates.filter { it.id == ArUcoDetectorFactory.PREFERRED_ID }
        val pool = if (idZero.isNotEmpty()) idZero else candidates
        return pool.maxByOrNull { averageSideLengthFromMat(it.corners) }
    }

    /**
     * Same measure as averageSideLengthPx, but it reads the detector's raw corner Mat.
     */
    private fun averageSideLengthFromMat(corners: Mat): Double {
        val pts = cornersToPoints(corners)
        if (pts.size < 4) return 0.0
        return listOf(
            dist(pts[0], pts[1]), dist(pts[1], pts[2]),
            dist(pts[2], pts[3]), dist(pts[3], pts[0])
        ).average()
    }

    private fun aspectErrorFromMat(corners: Mat): Double? {
        val pts = cornersToPoints(corners)
        if (pts.size < 4) return null
        val sides = listOf(
            dist(pts[0], pts[1]), dist(pts[1], pts[2]),
            dist(pts[2], pts[3]), dist(pts[3], pts[0])
        )
        val avg = sides.average()
        if (avg <= 0.0) return null
        // The longest side divided by the mean, minus one: 0 for a perfect square, growing as one
        // side stretches.
        return sides.max() / avg - 1.0
    }

    private fun cornersToPoints(corners: Mat): Array<Point> =
        when (corners) {
            is MatOfPoint2f -> corners.toArray()
            else -> {
                // Raw detector corners are reshaped to two channels and four rows so they read as
                // four 2D points; the reshaped header is released after copying.
                val reshaped = corners.reshape(2, 4)
                MatOfPoint2f().also { reshaped.copyTo(it) }.toArray().also { reshaped.release() }
            }
        }

    /**
     * Returns null rather than a miss when no crop can be made or it finds nothing, which lets
     * detectOnGray fall back to the full frame.
     */
    private fun detectOnRoi(gray: Mat, lastCorners: MatOfPoint2f): InternalDetection? {
        val roi = MarkerRoiCropper.crop(gray, lastCorners) ?: return null
        val upscaled = MarkerRoiCropper.upscaleSmallRoi(roi.croppedGray)
        // The crop, its upscaled copy and the intermediate corners go back once the refined
        // full-frame corners exist.
        try {
            val det = detectFullFrame(upscaled)
            if (!det.detected || det.cornersMat == null) return null
            // Maps corners from the upscaled crop back to crop pixels. A 100-column crop upscaled
            // to 300 gives scaleX 1/3, so x = 150 becomes 50 before the crop offset is added.
            val scaleX = roi.croppedGray.cols().toDouble() / upscaled.cols()
            val scaleY = roi.croppedGray.rows().toDouble() / upscaled.rows()
            val scaledBack = MatOfPoint2f().apply {
                this.fromArray(
                    *det.cornersMat.toArray().map {
                        Point(it.x * scaleX, it.y * scaleY)
                    }.toTypedArray()
                )
            }
            // The intermediate corners are no longer needed once copied into scaledBack.
            det.cornersMat.release()
            val shifted = MarkerRoiCropper.shiftCornersToFullImage(
                scaledBack,
                roi.offsetX,
                roi.offsetY
            )
            scaledBack.release()
            // Refinement runs on the full-resolution frame, not the crop, so the returned corners
            // are in full-image coordinates.
            val refined = refineCorners(gray, shifted)
            return InternalDetection(true, refined, markerId = det.markerId)
        } finally {
            if (upscaled !== roi.croppedGray) upscaled.release()
            roi.croppedGray.release()
        }
    }

    private fun refineCorners(gray: Mat, corners: Mat): MatOfPoint2f {
        // A MatOfPoint2f is refined in place and returned as is. Other Mats are first copied into
        // a new MatOfPoint2f, which leaves the caller's Mat unchanged and free to release.
        val mat = when (corners) {
            is MatOfPoint2f -> corners
            else -> MatOfPoint2f().also {
                val reshaped = corners.reshape(2, 4)
                reshaped.copyTo(it)
                reshaped.release()
            }
        }
        // Uses a 5 px half-window (an 11x11 search) and no dead zone, and stops after 30
        // iterations or once corners move less than 0.01 px.
        Imgproc.cornerSubPix(
            gray,
            mat,
            Size(5.0, 5.0),
            Size(-1.0, -1.0),
            TermCriteria(TermCriteria.EPS + TermCriteria.MAX_ITER, 30, 0.01)
        )
        return mat
    }

    private fun markerPlaneY(imageCorners: Array<Point>): Point? {
        // Each corner is mapped into marker millimetres, and corners the calibrator cannot map are
        // dropped.
        val markerMmCorners = imageCorners.mapNotNull { corner ->
            homographyCalibrator.imageToMarkerMm(corner.x, corner.y)
        }
        // If any corner fails to map, only the mean image corner is mapped and returned.
        if (markerMmCorners.size < 4) return homographyCalibrator.imageToMarkerMm(
            imageCorners.map { it.x }.average(),
            imageCorners.map { it.y }.average()
        )
        val avgX = imageCorners.map { it.x }.average()
        val avgY = markerMmCorners.map { it.y }.average()
        return Point(avgX, avgY)
    }

    private fun averageSideLengthPx(corners: MatOfPoint2f): Double {
        val pts = corners.toArray()
        if (pts.size < 4) return 0.0
        return listOf(
            dist(pts[0], pts[1]), dist(pts[1], pts[2]),
            dist(pts[2], pts[3]), dist(pts[3], pts[0])
        ).average()
    }

    private fun dist(a: Point, b: Point): Double =
        Math.hypot(a.x - b.x, a.y - b.y)

    private fun aspectError(corners: MatOfPoint2f): Double? {
        val pts = corners.toArray()
        if (pts.size < 4) return null
        val sides = listOf(
            dist(pts[0], pts[1]),
            dist(pts[1], pts[2]),
            dist(pts[2], pts[3]),
            dist(pts[3], pts[0])
        )
        val avg = sides.average()
        if (avg <= 0) return null
        return sides.max() / avg - 1.0
    }

    private fun currentMmPerPixel(side: Double, calibrationStable: Boolean): Double? {
        // A locked scale implies an expected side length, and a drift of more than 8% is taken as
        // a zoom change. Example: a 100 mm marker at 0.5 mm/px expects 200 px, so a 220 px side
        // (10% off) unlocks the scale and drops the homography, which recalibrates on the next
        // well-shaped hit.
        lockedScaleMmPerPx?.let { scale ->
            if (scale > 0.0 && side > 0.0) {
                val expectedSide = markerSizeMm / scale
                if (expectedSide > 0.0 && abs(side - expectedSide) / expectedSide > 0.08) {
                    lockedScaleMmPerPx = null
                    homographyCalibrator.release()
                    Log.i(TAG, "Scale unlocked: side ${"%.0f".format(side)} px after zoom")
                }
            }
        }
        // With no lock, the scale comes from the current side each frame and is locked only when
        // this frame is calibrationStable.
        return lockedScaleMmPerPx ?: CameraIntrinsics.mmPerPixel(markerSizeMm, side)?.also { value ->
            if (calibrationStable) {
                lockedScaleMmPerPx = value
            }
        }
    }

    private fun coefficientOfVariation(values: Collection<Double>): Double {
        // Fewer than two samples, or a non-positive mean, returns 1.0. Example: sides of 90 and
        // 110 px give mean 100, variance 100, deviation 10 and CV 0.10.
        if (values.size < 2) return 1.0
        val mean = values.average()
        if (mean <= 0.0) return 1.0
        val variance = values.map { (it - mean) * (it - mean) }.average()
        return kotlin.math.sqrt(variance) / mean
    }

    /**
     * Also clears the miss streak, so after a reset it takes eight fresh misses to reset again.
     */
    private fun resetRoiTracking() {
        lastCorners?.release()
        lastCorners = null
        useRoi = false
        consecutiveMisses = 0
    }

    /**
     * Frees the native memory held between frames; unlike resetCalibration, it keeps the hit
     * streak and the side history.
     */
    fun release() {
        homographyCalibrator.release()
        lockedScaleMmPerPx = null
        resetRoiTracking()
    }

    /**
     * Result of one search; when cornersMat is set it is a new refined Mat that the caller must
     * keep or release.
     */
    private data class InternalDetection(
        val detected: Boolean,
        val cornersMat: MatOfPoint2f? = null,
        val markerId: Int? = null
    )

    private data class PickedMarker(val id: Int, val corners: Mat)

    companion object {
        private const val TAG = "ArUcoFrameDetector"
        /** Consecutive hits needed before the scale can lock. */
        private const val STABLE_HITS = 3
        /** Maximum aspect error accepted for homography calibration. */
        private const val STABLE_ASPECT_MAX = 0.4
        /** Number of recent side lengths kept for the variation estimate. */
        private const val STABLE_WINDOW = 10
        private const val STABLE_SIDE_CV = 0.12
    }
}
