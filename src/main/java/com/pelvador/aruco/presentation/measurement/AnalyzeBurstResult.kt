/*
 * Runs the burst analysis use case on a saved clip, carrying on blow numbering and cumulative set
 * from earlier results while each progress callback posts to the UI state on Main.
 */
package com.pelvador.aruco.presentation.measurement

import androidx.lifecycle.viewModelScope
import com.pelvador.aruco.domain.model.BlowResult
import com.pelvador.aruco.domain.usecase.AnalyzeBurstBlowsUseCase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Cumulative set starts at the last prior blow's cumulativeSetMm, or 0.0 when prior is empty;
 * remain becomes the expected blow count.
 */
fun MeasurementViewModel.analyzeBurstResult(
        videoFile: File,
        remain: Int,
        prior: List<BlowResult>,
    ): AnalyzeBurstBlowsUseCase.Result =
        analyzeBurstBlows.execute(
            videoFile = videoFile,
            markerSizeMm = effectiveMarkerMm(),
            expectedCount = remain,
            startBlowIndex = nextBlowIndex(),
            priorCumulativeMm = prior.lastOrNull()?.cumulativeSetMm ?: 0.0,
        ) { pct -> viewModelScope.launch(Dispatchers.Main) { _uiState.update { it.copy(analysisProgress = pct) } } }
