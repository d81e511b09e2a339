/*
 * Delivers a video's decoded frames to a callback, trying the MediaCodec-based reader first and
 * running the whole pass with the retriever-based reader when any exception escapes.
 */
package com.pelvador.aruco.vision

import android.graphics.Bitmap
import android.util.Log
import java.io.File

class VideoFrameReader(
    private val targetFps: Int = 60,
) {
    private val mediaCodecReader = MediaCodecVideoFrameReader(targetFps)
    private val fallbackReader = LegacyMetadataFrameReader(targetFps)

    fun forEachFrame(videoFile: File, block: (frameIndex: Int, frame: Bitmap) -> Unit) {
        // Any exception here, including one thrown by block, triggers the fallback, so block may
        // see frames it already received.
        try {
            mediaCodecReader.forEachFrame(videoFile, block)
        } catch (e: Exception) {
            Log.w(TAG, "MediaCodec decode failed, fallback to retriever", e)
            fallbackReader.forEachFrame(videoFile, block)
        }
    }

    fun estimateFrameCount(videoFile: File): Int = fallbackReader.estimateFrameCount(videoFile)

    companion object {
        private const val TAG = "VideoFrameReader"
    }
}
