/*
 * Samples a video file at a fixed rate with MediaMetadataRetriever. It asks for the closest frame
 * every 1_000_000 / targetFps microseconds and passes each bitmap, with its running index, to a
 * callback, while estimateFrameCount predicts the count from the duration alone. Each call opens
 * and releases its own retriever.
 */
package com.pelvador.aruco.vision

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.File

internal class LegacyMetadataFrameReader(private val targetFps: Int) {

    fun forEachFrame(videoFile: File, block: (index: Int, bitmap: Bitmap) -> Unit) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(videoFile.absolutePath)
            val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            if (durationMs <= 0L) {
                throw IllegalStateException("영상 길이를 읽을 수 없습니다.")
            }
            val intervalUs = (1_000_000L / targetFps)
            var timeUs = 0L
            var index = 0
            // The duration is in ms and the timestamps are in µs, and the bound is inclusive: 1000
            // ms at 30 fps steps by 33_333 and requests 31 frames, from 0 to 999_990.
            while (timeUs <= durationMs * 1000L) {
                val bitmap = retriever.getFrameAtTime(
                    timeUs,
                    MediaMetadataRetriever.OPTION_CLOSEST,
                ) ?: break
                block(index, bitmap)
                index++
                timeUs += intervalUs
            }
            if (index == 0) {
                throw IllegalStateException("영상에서 프레임을 추출할 수 없습니다.")
            }
        } finally {
            retriever.release()
        }
    }

    fun estimateFrameCount(videoFile: File): Int {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(videoFile.absolutePath)
            val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            // This uses the same step but without the inclusive end, so that example gives 30. An
            // unreadable duration yields 1.
            return ((durationMs * 1000L / (1_000_000L / targetFps)).toInt()).coerceAtLeast(1)
        } finally {
            retriever.release()
        }
    }
}
