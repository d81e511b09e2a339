/*
 * Immutable report-screen state whose defaults mean loading is underway, with no report, error,
 * open dialog or exported PDF.
 */
package com.pelvador.aruco.presentation.report

import com.pelvador.aruco.domain.model.PdmReport
import java.io.File

data class ReportUiState(
    val isLoading: Boolean = true,
    val report: PdmReport? = null,
    val isSimulation: Boolean = false,
    val errorMessage: String? = null,
    val showMemoDialog: Boolean = false,
    val lastPdfFile: File? = null,
)
