/*
 * Drives the report screen: it loads one session's report when created and exposes everything
 * through a single StateFlow that each action replaces via copy. Memo edits are saved through the
 * repository, then the stored report is read back and the dialog closes. PDF and CSV exports need
 * an already loaded report; each writes a file and then opens sharing. Load and export failures
 * are shown through errorMessage instead of being thrown.
 */
package com.pelvador.aruco.presentation.report

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelvador.aruco.di.AppContainer
import com.pelvador.aruco.domain.repository.MeasurementRepository
import com.pelvador.aruco.export.HoamLabxCsvExporter
import com.pelvador.aruco.export.PdfReportExporter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ReportViewModel(
    application: Application,
    private val repository: MeasurementRepository,
    private val sessionId: String,
) : AndroidViewModel(application) {

    private val pdfExporter = PdfReportExporter(application)
    private val csvExporter = HoamLabxCsvExporter(application)

    /**
     * Only this class writes the state; observers get the read-only uiState view.
     */
    private val _uiState = MutableStateFlow(ReportUiState())
    val uiState: StateFlow<ReportUiState> = _uiState.asStateFlow()

    init {
        loadReport()
    }

    private fun loadReport() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            try {
                // A missing report becomes an exception, so the catch block shows it through
                // errorMessage like any other load failure.
                val report = repository.getReport(sessionId)
                    ?: throw IllegalStateException("이 세션의 분석 결과가 없습니다. 계측 화면에서 녹화 또는 영상 분석을 완료해 주세요.")
                val isSimulation = AppContainer.requireRepository().isSimulationReport(sessionId)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        report = report,
                        isSimulation = isSimulation,
                    )
                }
            } catch (e: Exception) {
                // On failure the report keeps its earlier value, which is null on the first load,
                // and a fixed message is used when the exception has none.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = e.message ?: "리포트 로드 실패",
                    )
                }
            }
        }
    }

    fun updateMemo(memo: String) {
        viewModelScope.launch {
            // The memo is trimmed before saving, so "  note " is stored as "note".
            repository.updateReport(sessionId) { report ->
                report.copy(memo = memo.trim())
            }
            // Reload the stored report so the UI reflects what was persisted
            val updated = repository.getReport(sessionId)
            // The dialog closes only after the save and the re-read finish, and the state takes
            // whatever getReport returns.
            _uiState.update { state ->
                state.copy(report = updated, showMemoDialog = false)
            }
        }
    }

    fun showMemoEditor() {
        _uiState.update { it.copy(showMemoDialog = true) }
    }

    fun dismissMemoEditor() {
        _uiState.update { it.copy(showMemoDialog = false) }
    }

    fun exportAndSharePdf() {
        // With no loaded report, the export returns without doing anything.
        val report = _uiState.value.report ?: return
        viewModelScope.launch {
            try {
                val file = pdfExporter.export(report, sessionId)
                // The file is recorded before sharing, so it stays in state even if sharing
                // throws.
                _uiState.update { it.copy(lastPdfFile = file) }
                pdfExporter.sharePdf(file)
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, errorMessage = e.message ?: "PDF 생성 실패") }
            }
        }
    }

    fun exportAndShareCsv() {
        val report = _uiState.value.report ?: return
        viewModelScope.launch {
            try {
                // Unlike the PDF, the CSV file is not kept in state.
                val file = csvExporter.exportRow(report, sessionId)
                csvExporter.share(file)
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, errorMessage = e.message ?: "CSV 생성 실패") }
            }
        }
    }
}
