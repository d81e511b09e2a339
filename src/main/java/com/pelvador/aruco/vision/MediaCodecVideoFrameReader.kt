/*
 * Decodes the first video track of a file with MediaCodec and hands frames to a callback as
 * Bitmaps. It keeps every step-th decoded frame, where step is the source frame rate divided by
 * targetFps. forEachFrame runs one loop that alternately feeds compressed samples from
 * MediaExtractor and drains decoded images. Each kept YUV_420_888 image is converted to NV21, then
 * to JPEG, then to a Bitmap, which is recycled once the callback returns. estimateFrameCount
 * predicts the frame count from the container duration at targetFps.
 */
package com.pelvador.aruco.vision

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.math.max

/**
 * MediaCodec 기반 비디오 프레임 디코딩.
 */
class MediaCodecVideoFrameReader(
    private val targetFps: Int = 60,
) {

    @Throws(IOException::class)
    fun forEachFrame(videoFile: File, block: (index: Int, bitmap: Bitmap) -> Unit) {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(videoFile.absolutePath)
            // If no track has a video/ MIME type, this throws before the codec exists, and the
            // finally block still releases the extractor.
            val trackIndex = selectVideoTrack(extractor)
                ?: throw IllegalStateException("비디오 트랙을 찾을 수 없습니다.")
            extractor.selectTrack(trackIndex)
            val format = extractor.getTrackFormat(trackIndex)
            val mime = format.getString(MediaFormat.KEY_MIME)
                ?: throw IllegalStateException("MIME 없음")

            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(format, null, null, 0)
            codec.start()

            val bufferInfo = MediaCodec.BufferInfo()
            // The rate defaults to 60 when the container has none. Integer division gives the
            // step: at a target of 60, a 120 fps source gives 2, while 30 or 90 fps gives 1.
            val sourceFps = format.getInteger(MediaFormat.KEY_FRAME_RATE, 60)
            val step = max(1, sourceFps / targetFps)

            var sawInputEos = false
            var frameIndex = 0

            while (true) {
                if (!sawInputEos) {
                    // Waits up to 10 ms for a free input buffer, and on timeout goes on to drain
                    // output so neither side stalls.
                    val inputIndex = codec.dequeueInputBuffer(10_000)
                    if (inputIndex >= 0) {
                        val inputBuffer = codec.getInputBuffer(inputIndex)!!
                        val sampleSize = extractor.readSampleData(inputBuffer, 0)
                        // A negative size means the samples are exhausted. The empty buffer
                        // flagged end-of-stream makes the decoder flush, and no further input is
                        // queued.
                        if (sampleSize < 0) {
                            codec.queueInputBuffer(
                                inputIndex, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                            )
                            sawInputEos = true
                        } else {
                            // The sample's presentation time in microseconds travels with it
                            // through the decoder.
                            val pts = extractor.sampleTime
                            codec.queueInputBuffer(inputIndex, 0, sampleSize, pts, 0)
                            extractor.advance()
                        }
                    }
                }

                val outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10_000)
                when (outputIndex) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> Unit
                    // A timed-out dequeue only means the decoder is still working, even after
                    // input has ended: the loop ends on the end-of-stream flag below, so trailing
                    // frames still buffered in the decoder are delivered.
                    MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                    else -> if (outputIndex >= 0) {
                        val image = codec.getOutputImage(outputIndex)
                        // Empty buffers, such as a bare end-of-stream buffer, are neither
                        // delivered nor counted.
                        if (image != null && bufferInfo.size > 0) {
                            // The callback index counts delivered frames; with step 2, decoded
                            // frames 0, 2 and 4 arrive as 0, 1 and 2.
                            if (frameIndex % step == 0) {
                                val bitmap = imageToBitmap(image)
                                block(frameIndex / step, bitmap)
                                // The bitmap is recycled right after the callback, so the callback
                                // cannot use it afterwards.
                                bitmap.recycle()
                            }
                            frameIndex++
                        }
                        // Every dequeued output buffer is returned, whether or not it became a
                        // frame, so the decoder gets its output buffers back.
                        codec.releaseOutputBuffer(outputIndex, false)
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }
            }

            // Reaching here with a count of 0 means the end-of-stream flag arrived without any
            // non-empty frame.
            if (frameIndex == 0) {
                throw IllegalStateException("디코딩된 프레임이 없습니다.")
            }
        } finally {
            codec?.stop()
            codec?.release()
            extractor.release()
        }
    }

    @Throws(IOException::class)
    fun estimateFrameCount(videoFile: File): Int {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(videoFile.absolutePath)
            // A missing or non-numeric duration counts as 0, and the result is at least 1. For
            // example, 2000 ms at 60 fps gives 2,000,000 / 16,666 = 120.
            val durationMs = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            ((durationMs * 1000L) / (1_000_000L / targetFps)).toInt().coerceAtLeast(1)
        } finally {
            retriever.release()
        }
    }

    private fun selectVideoTrack(extractor: MediaExtractor): Int? {
        for (i in 0 until extractor.trackCount) {
            val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
            if (mime?.startsWith("video/") == true) return i
        }
        return null
    }

    private fun imageToBitmap(image: Image): Bitmap {
        // Any decoder output format other than YUV_420_888 throws, which ends forEachFrame.
        if (image.format != ImageFormat.YUV_420_888) {
            throw IllegalStateException("지원하지 않는 이미지 포맷: ${image.format}")
        }
        val nv21 = yuv420ToNv21(image)
        val yuvImage = YuvImage(
            nv21,
            ImageFormat.NV21,
            image.width,
            image.height,
            null,
        )
        val out = ByteArrayOutputStream()
        // The whole frame goes through a JPEG round trip at quality 95 to produce a decodable
        // Bitmap.
        yuvImage.compressToJpeg(Rect(0, 0, image.width, image.height), 95, out)
        val jpegBytes = out.toByteArray()
        return BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size)
    }

    private fun yuv420ToNv21(image: Image): ByteArray {
        val width = image.width
        val height = image.height
        val ySize = width * height
        // NV21 needs width*height luma bytes plus half as many again for interleaved chroma; for
        // example, 1920x1080 needs 2,073,600 + 1,036,800 bytes.
        val out = ByteArray(ySize + ySize / 2)

        copyPlane(
            buffer = image.planes[0].buffer,
            rowStride = image.planes[0].rowStride,
            pixelStride = image.planes[0].pixelStride,
            width = width,
            height = height,
            out = out,
            offset = 0,
            outPixelStride = 1,
        )

        // Chroma is subsampled by 2 on both axes, so one V/U pair covers each 2x2 block.
        val uvWidth = width / 2
        val uvHeight = height / 2
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        copyChroma(
            u = uPlane,
            v = vPlane,
            width = width,
            chromaWidth = uvWidth,
            chromaHeight = uvHeight,
            out = out,
            offset = ySize,
        )
        return out
    }

    private fun copyPlane(
        buffer: ByteBuffer,
        rowStride: Int,
        pixelStride: Int,
        width: Int,
        height: Int,
        out: ByteArray,
        offset: Int,
        outPixelStride: Int,
    ) {
        var outIndex = offset
        for (row in 0 until height) {
            // Each row starts at row*rowStride, which skips any row padding, and pixelStride steps
            // over interleaved bytes.
            var inIndex = row * rowStride
            for (col in 0 until width) {
                out[outIndex] = buffer[inIndex]
                outIndex += outPixelStride
                inIndex += pixelStride
            }
        }
    }

    private fun copyChroma(
        u: Image.Plane,
        v: Image.Plane,
        width: Int,
        chromaWidth: Int,
        chromaHeight: Int,
        out: ByteArray,
        offset: Int,
    ) {
        var outIndex = offset
        for (row in 0 until chromaHeight) {
            for (col in 0 until chromaWidth) {
                // Each plane is read by absolute index with its own strides, so separate and
                // interleaved U/V layouts both work.
                val uIndex = row * u.rowStride + col * u.pixelStride
                val vIndex = row * v.rowStride + col * v.pixelStride
                // NV21 stores V before U for each chroma sample.
                out[outIndex++] = v.buffer[vIndex]
                out[outIndex++] = u.buffer[uIndex]
            }
        }
    }
}
