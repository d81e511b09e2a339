/*
 * Turns a CameraX frame into a new single-channel 8-bit OpenCV Mat that the caller owns.
 * YUV_420_888 frames use only the luma plane: it is copied straight when rows are tightly packed,
 * otherwise gathered pixel by pixel past row padding and pixel stride. Any other format is read as
 * RGBA, drawn into an ARGB_8888 Bitmap, and converted to gray with OpenCV.
 */
package com.pelvador.aruco.vision

import android.graphics.Bitmap
import android.graphics.ImageFormat
import androidx.camera.core.ImageProxy
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc
import java.nio.ByteOrder

fun ImageProxy.toGrayMat(): Mat =
    if (format == ImageFormat.YUV_420_888) yuv420ToGrayMat() else rgbaToGrayMat()

private fun ImageProxy.yuv420ToGrayMat(): Mat {
    val plane = planes[0]
    val buffer = plane.buffer
    // The offsets below count from index 0, so the buffer is rewound in case it was read before.
    buffer.rewind()
    val rowStride = plane.rowStride
    val pixelStride = plane.pixelStride
    val gray = Mat(height, width, CvType.CV_8UC1)

    val data = ByteArray(buffer.remaining())
    buffer.get(data)
    if (pixelStride == 1 && rowStride == width) {
        gray.put(0, 0, data)
    } else {
        val row = ByteArray(width * height)
        var o = 0
        for (r in 0 until height) {
            val base = r * rowStride
            for (c in 0 until width) {
                // With rowStride 1280, width 1200 and pixelStride 1, pixel (row 2, col 5) sits at
                // index 2565. The last row can be shorter than rowStride, so indexes past the data
                // read as 0.
                val idx = base + c * pixelStride
                row[o++] = if (idx < data.size) data[idx] else 0
            }
        }
        gray.put(0, 0, row)
    }
    return gray
}

private fun ImageProxy.rgbaToGrayMat(): Mat {
    val bmp = toRgbaBitmapSafe()
    val rgba = Mat()
    val gray = Mat()
    try {
        Utils.bitmapToMat(bmp, rgba)
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY)
    } finally {
        rgba.release()
        // The pixels are already copied into rgba, so only gray outlives this block.
        bmp.recycle()
    }
    return gray
}

private fun ImageProxy.toRgbaBitmapSafe(): Bitmap {
    val plane = planes[0]
    val buffer = plane.buffer
    buffer.rewind()
    val pixelStride = plane.pixelStride
    val rowStride = plane.rowStride
    val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    if (pixelStride == 4 && rowStride == width * 4) {
        bmp.copyPixelsFromBuffer(buffer)
        return bmp
    }

    val rowBuf = IntArray(width)
    // Camera planes come in native (little-endian) order; big-endian reads each pixel's R, G, B, A
    // bytes as 0xRRGGBBAA.
    val intBuf = buffer.order(ByteOrder.BIG_ENDIAN).asIntBuffer()
    for (y in 0 until height) {
        intBuf.position(y * rowStride / 4)
        intBuf.get(rowBuf, 0, width)
        // setPixels takes 0xAARRGGBB, so alpha moves from the low byte to the high one.
        for (x in 0 until width) rowBuf[x] = rowBuf[x].rotateRight(8)
        bmp.setPixels(rowBuf, 0, width, 0, y, width, 1)
    }
    return bmp
}
