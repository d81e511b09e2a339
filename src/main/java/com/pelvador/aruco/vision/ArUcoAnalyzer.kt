/*
 * Measures pile driving from a video. Each decoded frame goes through an ArUco detector, and every
 * hit adds the marker's vertical millimetre position to a trajectory. The trajectory is passed to
 * BlowDetectionEngine for blows and penetration. The scale and per-frame distances are also
 * collected for the result.
 */
package com.pelvador.aruco.vision

import android.util.Log
import com.pelvador.aruco.camera.CameraIntrinsics
import com.pelvador.aruco.domain.model.BlowResult
import java.io.File

class ArUcoAnalyzer(
    private val markerSizeMm: Double,
    private val minDistanceM: Double = 3.0,
    private val maxDistanceM: Double = 6.0,
    private val frameReader: VideoFrameReader = VideoFrameReader(),
    private val blowDetectionEngine: BlowDetectionEngine = BlowDetectionEngine(),
) {
    data class AnalysisResult(
        val maxPenetrationMm: Double,
        val framesAnalyzed: Int,
        val framesWithMarker: Int,
        val mmPerPixel: Double,
        val blows: List<BlowResult>,
        val estimatedDistanceM: Double?,
    )

    fun analyze(
        videoFile: File,
        onProgress: (Int) -> Unit,
    ): AnalysisResult {
        /**
         * This fails with IllegalArgumentException before any video is decoded.
         */
        require(markerSizeMm > 0.0) { "마커 크기는 0보다 커야 합니다." }

        /**
         * A fresh detector is built for each call and released in the finally block, even when
         * decoding throws.
         */
        val detector = ArUcoFrameDetector(
            markerSizeMm = markerSizeMm,
            minDistanceM = minDistanceM,
            maxDistanceM = maxDistanceM,
        )

        val trajectory = mutableListOf<TrajectorySample>()
        var framesAnalyzed = 0
        var framesWithMarker = 0
        var mmPerPixel: Double? = null
        var distanceSumM = 0.0
        var distanceSamples = 0

        /**
         * The floor of 1 keeps the progress division from dividing by zero when the estimate is 0.
         */
        val estimatedFrames = frameReader.estimateFrameCount(videoFile).coerceAtLeast(1)

        try {
            frameReader.forEachFrame(videoFile) { frameIndex, bitmap ->
                framesAnalyzed++
                val frame = detector.detect(bitmap)
                // The bitmap is recycled right after detection, so detect must not keep a
                // reference to it.
                bitmap.recycle()

                if (frame.detected && frame.centerMarkerMmY != null) {
                    framesWithMarker++
                    trajectory.add(TrajectorySample(frameIndex, frame.centerMarkerMmY))
                    // Only the first available scale is kept; scales from later frames are
                    // ignored.
                    if (mmPerPixel == null && frame.mmPerPixel != null) {
                        mmPerPixel = frame.mmPerPixel
                    }
                    frame.distanceM?.let {
                        distanceSumM += it
                        distanceSamples++
                    }
                }

                // For example, frameIndex 49 with 200 estimated frames gives 50*100/200 = 25; an
                // estimate that is too low is clamped to 100.
                val progress = ((frameIndex + 1) * 100 / estimatedFrames).coerceIn(0, 100)
                onProgress(progress)
            }
        } finally {
            detector.release()
        }

        /**
         * This throws IllegalStateException when no detected frame supplied a scale.
         */
        val scale = mmPerPixel
            ?: error("영상에서 ArUco 마커를 찾지 못했습니다.")

        if (trajectory.size < 2) {
            error("마커가 충분히 검출되지 않았습니다. (검출: ${framesWithMarker}프레임)")
        }

        val blows = blowDetectionEngine.detectBlows(trajectory)
        val yValues = trajectory.map { it.yMm }
        /**
         * With no blows, the full Y range is used instead; for Y values from 10.0 to 34.5 this
         * gives 24.5 mm.
         */
        val maxPenetrationMm = blows.lastOrNull()?.cumulativeSetMm
            ?: (yValues.maxOrNull()!! - yValues.minOrNull()!!)

        /**
         * The per-frame distances are averaged; the fallback runs only when no frame reported a
         * distance.
         */
        val distanceM = if (distanceSamples > 0) {
            distanceSumM / distanceSamples
        } else {
            // Fallback: estimate distance from the marker side length in pixels.
            CameraIntrinsics.estimateDistanceM(
                markerSizeMm,
                markerSizeMm / scale,
            )
        }

        Log.i(
            TAG,
            "Analysis: blows=${blows.size}, penetration=${maxPenetrationMm}mm, " +
                "mmPerPixel=$scale, dist=${distanceM}m, frames=$framesWithMarker/$framesAnalyzed",
        )
        /**
         * This is sent unconditionally because the frame estimate may end the loop below 100.
         */
        onProgress(100)
        return AnalysisResult(
            maxPenetrationMm = maxPenetrationMm,
            framesAnalyzed = framesAnalyzed,
            framesWithMarker = framesWithMarker,
            mmPerPixel = scale,
            blows = blows,
            estimatedDistanceM = distanceM,
        )
    }

    companion object {
        private const val TAG = "ArUcoAnalyzer"
    }
}
