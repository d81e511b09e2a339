package com.pelvador.aruco.presentation.input

import com.pelvador.aruco.domain.model.MeasurementParams
import com.pelvador.aruco.domain.model.ProjectInfo

/**
 * The options are the values the simulation lab's demo session uses; the dropdowns stay editable,
 * so other values can be typed.
 */
data class InputUiState(
    val projectInfo: ProjectInfo = ProjectInfo(),
    val measurementParams: MeasurementParams = MeasurementParams(),
    val projectNameOptions: List<String> = listOf("국가 AI컴퓨팅센터"),
    val workAreaOptions: List<String> = listOf("청호3호기"),
    val constructionMethodOptions: List<String> = emptyList(),
    val pileTypeOptions: List<String> = listOf("PHC"),
    val hammerTypeOptions: List<String> = listOf("드롭해머"),
    val isLoading: Boolean = false,
    val validationMessage: String? = null,
)
