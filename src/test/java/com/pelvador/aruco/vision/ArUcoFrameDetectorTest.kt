/*
 * Checks ArUcoFrameDetector and the live pipeline on synthetic camera frames built on the host.
 * loadOpenCvNatives must run before any OpenCV call, so it is the @Before step. frame draws a
 * DICT_4X4_50 marker with id 0 into a padded luma plane, with neutral chroma, and wraps it in the
 * minimal ImageProxy CameraFrame. The tests move the marker's top row to trace detection, the
 * stabilising hit count and the millimetre scale. Frames then flow through LiveStrikeTracker into
 * PileSetEngine to show that one drawn blow becomes exactly one engine blow.
 */
package com.pelvador.aruco.vision

import android.graphics.ImageFormat
import android.graphics.PixelFormat
import android.graphics.Rect
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvador.aruco.engine.PileSetEngine
import com.pelvador.aruco.measurement.MeasurementScreenTest
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.objdetect.Objdetect
import org.robolectric.annotation.Config

/**
 * OpenCVLoader finds no Android library on the host, so the desktop build of the same version is
 * loaded; a second System.load of one file from another sandbox class loader would fail, hence the
 * check and a fresh copy.
 */
internal fun loadOpenCvNatives() {
    // A cheap native call that succeeds when the natives are already loaded in this JVM, which
    // skips the copy.
    try {
        Core.getVersionString()
        return
    } catch (_: UnsatisfiedLinkError) {
    }
    // Each load uses a fresh temporary copy, so no two class loaders load the same path.
    val so = File.createTempFile("opencv", ".so").apply { deleteOnExit() }
    // The resource path comes from the opencv.native system property; the !! make a missing
    // property or resource fail at once.
    Core::class.java.classLoader!!.getResourceAsStream(System.getProperty("opencv.native")!!)!!
        .use { input -> so.outputStream().use { input.copyTo(it) } }
    System.load(so.absolutePath)
}

@RunWith(AndroidJUnit4::class)
class ArUcoFrameDetectorTest {

    @Before
    fun natives() = loadOpenCvNatives()

    /** A camera-like luma plane: white wall, rows padded past the width as sensors do. */
    private fun frame(markerTop: Int?): ImageProxy {
        // Rows are 704 bytes for 640 pixels, so any read that ignores the row stride would shear
        // the image.
        val stride = W + 64
        val y = ByteArray(stride * H) { 0xFF.toByte() }
        if (markerTop != null) {
            val marker = Mat()
            // Draws marker id 0 at SIDE pixels with a one-bit border.
            Objdetect.generateImageMarker(Objdetect.getPredefinedDictionary(Objdetect.DICT_4X4_50), 0, SIDE, marker, 1)
            for (r in 0 until SIDE) for (c in 0 until SIDE) {
                // With markerTop 100, the marker fills rows 100 to 219 and columns 260 to 379 of
                // the plane.
                y[(markerTop + r) * stride + MARKER_LEFT + c] = marker.get(r, c)[0].toInt().toByte()
            }
            marker.release()
        }
        // Chroma of 128 is neutral. The two chroma planes share one array with pixel stride 2,
        // laid out like interleaved UV at half the luma rows.
        val chroma = ByteArray(stride * H / 2) { 128.toByte() }
        return CameraFrame(W, H, ImageFormat.YUV_420_888, arrayOf(plane(y, stride, 1), plane(chroma, stride, 2), plane(chroma, stride, 2)))
    }

    @Test
    @Config(shadows = [MeasurementScreenTest.HostBitmapToMat::class])
    fun anRgbaFrameWithPaddedRowsGivesTheLumaOfItsPixels() {
        // Two rows of four R 200, G 100, B 50 pixels, each row padded by 8 bytes, in the native
        // byte order a camera plane has.
        val stride = 4 * 4 + 8
        val bytes = ByteArray(stride * 2)
        for (r in 0 until 2) for (c in 0 until 4) {
            // Bytes are written in R, G, B, A order, with alpha 255.
            listOf(200, 100, 50, 255).forEachIndexed { i, v -> bytes[r * stride + c * 4 + i] = v.toByte() }
        }
        val rgba = plane(bytes, stride, 4, ByteOrder.nativeOrder())
        val gray = CameraFrame(4, 2, PixelFormat.RGBA_8888, arrayOf(rgba)).toGrayMat()
        // 0.299 × 200 + 0.587 × 100 + 0.114 × 50 = 124.2
        assertEquals(listOf(124.0), (0 until 8).map { gray.get(it / 4, it % 4)[0] }.distinct())
        gray.release()
    }

    @Test
    fun detectsMarkerStabilisesAndFollowsItDownInMillimetres() {
        val detector = ArUcoFrameDetector(markerSizeMm = 150.0, minDistanceM = 1.5, maxDistanceM = 6.0)

        val first = detector.detect(frame(100))
        assertTrue(first.detected)
        assertEquals(0, first.markerId)
        // ArUco's corners sit a few pixels inside the hard edge of a drawn marker.
        assertEquals(SIDE.toDouble(), first.sideLengthPx!!, SIDE * 0.15)
        assertEquals(W, first.imageWidth)
        assertFalse(first.calibrationStable)
        // The detector counts as calibrated after the first hit even though calibrationStable is
        // still false.
        assertTrue(detector.isCalibrated())

        assertFalse(detector.detect(frame(100)).calibrationStable)
        val stable = detector.detect(frame(100))
        // The detection becomes stable on the third consecutive hit of the same marker.
        assertTrue(stable.calibrationStable)
        assertEquals(3, stable.consecutiveHits)
        val mmPerPx = 150.0 / stable.sideLengthPx!!
        // For example, a 120 px side gives 150 / 120 = 1.25 mm per pixel.
        assertEquals(mmPerPx, stable.mmPerPixel!!, 1e-9)

        // 12 px down is 12 px times the marker's mm per pixel down on the marker plane.
        val moved = detector.detect(frame(112))
        assertTrue(moved.detected)
        // At about 1.25 mm per pixel, 12 px corresponds to a move of about 15 mm.
        assertEquals(12 * mmPerPx, moved.centerMarkerMmY!! - stable.centerMarkerMmY!!, 0.3)
        assertEquals(12.0, moved.centerImagePx!!.y - stable.centerImagePx!!.y, 0.5)

        val empty = detector.detect(frame(null))
        assertFalse(empty.detected)
        // A frame without the marker resets the hit count to zero and gives no position.
        assertEquals(0, empty.consecutiveHits)
        assertNull(empty.centerMarkerMmY)
        detector.release()
    }

    @Test
    fun aBlowSeenInFramesBecomesOneBlowThroughTheLiveTrackerAndTheEngine() {
        val detector = ArUcoFrameDetector(markerSizeMm = 150.0, minDistanceM = 1.5, maxDistanceM = 6.0)
        // begin must be called before the first push.
        val tracker = LiveStrikeTracker().apply { begin() }
        // Still, then driven 10 px down with a 2 px overshoot, then settled.
        val tops = List(30) { 100 } + listOf(103, 106, 109, 112, 111, 110) + List(40) { 110 }
        var mmPerPx = 0.0
        tops.forEach { top ->
            // Pushed as the view model pushes each analysed frame while recording.
            val result = detector.detect(frame(top))
            tracker.push(result.centerMarkerMmY, result.centerImagePx?.y, result.mmPerPixel)
            // Keeps the scale from the last frame; the !! requires the marker to be found in every
            // frame.
            mmPerPx = result.mmPerPixel!!
        }
        val blows = PileSetEngine().analyze(tracker.stop()).blows
        detector.release()
        assertEquals(1, blows.size)
        // The net set should be the 10 px drop times the scale, for example 12.5 mm at 1.25 mm per
        // pixel.
        assertEquals(10 * mmPerPx, blows[0].netSetMm, 0.3)
    }

    /**
     * Only the members the detector reads carry data: getImage returns null and close does
     * nothing.
     */
    private class CameraFrame(
        private val w: Int,
        private val h: Int,
        private val format: Int,
        private val planes: Array<ImageProxy.PlaneProxy>,
    ) : ImageProxy {
        private var crop = Rect(0, 0, w, h)

        override fun close() = Unit
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) {
            // A null crop resets to the full frame.
            crop = rect ?: Rect(0, 0, w, h)
        }
        override fun getFormat() = format
        override fun getHeight() = h
        override fun getWidth() = w
        override fun getPlanes() = planes
        override fun getImage() = null
        override fun getImageInfo(): ImageInfo = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = 0L
            override fun getRotationDegrees() = 0
            override fun populateExifData(exifBuilder: ExifData.Builder) = Unit
        }
    }

    /**
     * Each call wraps the same array in a new buffer at position 0, so repeated reads start from
     * the beginning. The byte order defaults to big-endian.
     */
    private fun plane(bytes: ByteArray, rowStride: Int, pixelStride: Int, order: ByteOrder = ByteOrder.BIG_ENDIAN) =
        object : ImageProxy.PlaneProxy {
            override fun getRowStride() = rowStride
            override fun getPixelStride() = pixelStride
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes).order(order)
        }

    private companion object {
        /**
         * A 640 by 480 frame, a 120 px marker, and a left edge of 260 that keeps the marker clear
         * of the frame edges.
         */
        const val W = 640
        const val H = 480
        const val SIDE = 120
        const val MARKER_LEFT = 260
    }
}
