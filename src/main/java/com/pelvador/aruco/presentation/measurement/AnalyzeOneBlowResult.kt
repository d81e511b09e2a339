package com.pelvador.aruco.presentation.measurement

import androidx.lifecycle.viewModelScope
import com.pelvador.aruco.domain.model.BlowResult
import com.pelvador.aruco.domain.usecase.AnalyzeSingleBlowUseCase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Each progress callback launches on Main to update analysisProgress. The prior blows are passed
 * whole, and the marker diameter is the effective one.
 */
fun MeasurementViewModel.analyzeOneBlowResult(
        videoFile: File,
        blowIndex: Int,
        prior: List<BlowResult>,
    ): AnalyzeSingleBlowUseCase.Result =
        analyzeSingleBlow.execute(
            videoFile = videoFile,
            markerSizeMm = effectiveMarkerMm(),
            blowIndex = blowIndex,
            priorBlows = prior,
        ) { pct -> viewModelScope.launch(Dispatchers.Main) { _uiState.update { it.copy(analysisProgress = pct) } } }
