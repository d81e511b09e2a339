/*
 * Drives a lab screen that runs three kinds of work and reports progress through one shared UI
 * state flow: a blow-detection self-test, an office demo measurement and the analysis of a video
 * picked by the user. Each entry point launches in viewModelScope, sets isRunning, moves the heavy
 * work to Dispatchers.Default, then clears isRunning and sets a status message. The demo and video
 * paths first store the session, then the report, and finally emit the session id on a one-shot
 * flow so the screen can open the report.
 */
package com.pelvador.aruco.presentation.simlab

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvador.aruco.domain.model.MeasurementParams
import com.pelvador.aruco.domain.model.MeasurementSession
import com.pelvador.aruco.domain.model.ProjectInfo
import com.pelvador.aruco.domain.repository.MeasurementRepository
import com.pelvador.aruco.domain.usecase.AnalyzeRecordingUseCase
import com.pelvador.aruco.domain.usecase.OfficeSimulationUseCase
import com.pelvador.aruco.simulation.BlowDetectionSelfTest
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SimulationLabViewModel(
    private val repository: MeasurementRepository,
) : ViewModel() {

    /**
     * Single source of screen state; every path changes it only through update, so concurrent
     * writers from the main and Default threads do not lose each other's changes.
     */
    internal val _uiState = MutableStateFlow(SimulationLabUiState())
    val uiState: StateFlow<SimulationLabUiState> = _uiState.asStateFlow()

    /**
     * With no replay and one buffer slot, an emit while nobody collects is dropped, so a screen
     * that subscribes later never sees an old navigation event.
     */
    private val _navigateToReport = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 1)
    val navigateToReport: SharedFlow<String> = _navigateToReport.asSharedFlow()

    fun runSelfTest() {
        viewModelScope.launch {
            _uiState.update { it.copy(isRunning = true, statusMessage = "자가 검증 실행 중…") }
            // The self-test result keeps its per-case data; only allPassed chooses between the
            // pass and fail messages.
            val result = withContext(Dispatchers.Default) {
                BlowDetectionSelfTest.run()
            }
            _uiState.update {
                it.copy(
                    isRunning = false,
                    selfTestResult = result,
                    statusMessage = if (result.allPassed) "자가 검증 PASS" else "자가 검증 FAIL — 파라미터 조정 필요",
                )
            }
        }
    }

    fun runFullOfficeDemo(
        session: MeasurementSession? = null,
    ) {
        viewModelScope.launch {
            _uiState.update { it.copy(isRunning = true, statusMessage = "사무실 데모 계측 실행 중…") }
            try {
                // A caller-supplied session wins; with null a fresh demo session with a random id
                // is built.
                val activeSession = session ?: createDefaultDemoSession()
                // Stored before the simulation runs, so the session stays saved even if the
                // simulation later throws.
                repository.saveSession(activeSession)

                val result = withContext(Dispatchers.Default) {
                    val useCase = OfficeSimulationUseCase()
                    useCase.execute(activeSession)
                }

                // The demo path passes true as the flag here, while the picked-video path passes
                // false.
                repository.saveReport(result.report, result.sessionId, true)

                _uiState.update {
                    it.copy(
                        isRunning = false,
                        statusMessage = "데모 완료 — 리포트로 이동합니다",
                        lastSessionId = result.sessionId,
                    )
                }
                // Emitted only after the state shows the finished run, so a collector that reads
                // uiState on navigation sees lastSessionId already set.
                _navigateToReport.emit(result.sessionId)
            } catch (e: Exception) {
                // Any exception, including a failed save, ends the run with isRunning false and
                // the exception message shown.
                _uiState.update { it.copy(isRunning = false, statusMessage = "데모 실패: ${e.message}") }
            }
        }
    }

    fun analyzePickedVideo(
        context: Context,
        uri: Uri,
        session: MeasurementSession,
    ) {
        viewModelScope.launch {
            _uiState.update { it.copy(isRunning = true, analysisProgress = 0, statusMessage = "영상 복사 중…") }
            // Kept outside the try so the finally block can delete the copy even when a later step
            // throws.
            var copied: File? = null
            try {
                // Analysis needs a real File, so the content Uri is copied into the app cache
                // first.
                val tempFile = copyUriToCache(context, uri).also { copied = it }

                repository.saveSession(session)

                val result = withContext(Dispatchers.Default) {
                    val useCase = AnalyzeRecordingUseCase()
                    // The two fixed numbers are passed positionally after the session parameters;
                    // progress values p from the callback are shown directly as percentages.
                    useCase.execute(
                        tempFile,
                        session.markerSizeMm,
                        session.projectInfo,
                        session.measurementParams,
                        37.5012,
                        127.0396,
                    ) { p ->
                        _uiState.update {
                            // This runs on Dispatchers.Default. It is safe here because update
                            // retries atomically.
                            it.copy(analysisProgress = p, statusMessage = "영상 분석 중… ${p}%")
                        }
                    }
                }

                repository.saveReport(result.report, session.id, false)

                // Progress is forced to 100 here regardless of the last value the callback
                // reported.
                _uiState.update {
                    it.copy(
                        isRunning = false,
                        analysisProgress = 100,
                        statusMessage = "영상 분석 완료",
                        lastSessionId = session.id,
                    )
                }
                _navigateToReport.emit(session.id)
            } catch (e: Exception) {
                _uiState.update { it.copy(isRunning = false, statusMessage = "영상 분석 실패: ${e.message}") }
            } finally {
                // The copy only feeds this analysis; the report keeps no path to it.
                copied?.delete()
            }
        }
    }

    private suspend fun copyUriToCache(context: Context, uri: Uri): File = withContext(Dispatchers.IO) {
        // The millisecond timestamp keeps names apart between picks made at different times.
        val outFile = File(context.cacheDir, "lab_picked_${System.currentTimeMillis()}.mp4")
        // A null stream from the resolver falls through to the elvis branch and throws, which the
        // caller's catch turns into a failure message.
        context.contentResolver.openInputStream(uri)?.use { input ->
            outFile.outputStream().use { output -> input.copyTo(output) }
        } ?: throw IllegalStateException("영상 파일을 열 수 없습니다.")
        outFile
    }

    private fun createDefaultDemoSession(): MeasurementSession {
        return MeasurementSession(
            id = UUID.randomUUID().toString(),
            projectInfo = ProjectInfo(
                projectName = "국가 AI컴퓨팅센터",
                workArea = "청호3호기",
                operator = "홍길동",
                inspector = "이몽룡",
            ),
            measurementParams = MeasurementParams(
                "98",
                "PHC",
                "30",
                "드롭해머",
                "7.2",
                "1.5",
                "4",
                "5",
            ),
        )
    }
}
