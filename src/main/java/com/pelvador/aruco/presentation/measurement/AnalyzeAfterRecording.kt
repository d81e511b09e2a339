package com.pelvador.aruco.presentation.measurement

import androidx.lifecycle.viewModelScope
import com.pelvador.aruco.domain.model.StrikeMode
import com.pelvador.aruco.vision.TrajectorySample
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Post-capture analysis. Prefers the session's own live (on-device) per-blow
 * results; only when there are too few live samples or no live blows are found
 * does it fall back to re-analysing the saved clip.
 */
fun MeasurementViewModel.analyzeAfterRecording(liveSamples: List<TrajectorySample>, mode: StrikeMode, videoFile: File) {
    viewModelScope.launch {
        // Fewer than MIN_LIVE_FRAMES live samples skips live analysis and goes straight to
        // re-analysing the clip.
        if (liveSamples.size >= MeasurementViewModel.MIN_LIVE_FRAMES) {
            // Runs on Dispatchers.Default so the analysis stays off the main thread.
            val live = withContext(Dispatchers.Default) { fieldEngine().analyze(liveSamples).blows }
            if (live.isNotEmpty()) {
                presentLiveBlows(live, mode)
                // Returning here keeps the saved clip from being analysed a second time.
                return@launch
            }
        }
        // Fallback: re-analyse the saved clip.
        if (mode == StrikeMode.BURST) analyzeBurstClip(videoFile) else analyzeOneBlowClip(videoFile)
    }
}
