package com.pelvador.aruco.presentation.input

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvador.aruco.di.AppContainer
import com.pelvador.aruco.domain.model.MeasurementParams
import com.pelvador.aruco.domain.model.MeasurementSession
import com.pelvador.aruco.domain.model.ProjectInfo
import com.pelvador.aruco.domain.repository.MeasurementRepository
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the input form's project and measurement fields, validates them, and saves a new session
 * through the repository before passing the session's id to the caller.
 */
class InputViewModel(
    private val repository: MeasurementRepository,
) : ViewModel() {

    /**
     * Only this class writes the state, and screens observe it through the read-only uiState.
     */
    private val _uiState = MutableStateFlow(InputUiState())
    val uiState: StateFlow<InputUiState> = _uiState.asStateFlow()

    /**
     * The transform receives the current ProjectInfo inside an atomic update, so edits to the
     * other fields made at the same time are kept.
     */
    fun updateProjectInfo(transform: (ProjectInfo) -> ProjectInfo) {
        _uiState.update { it.copy(projectInfo = transform(it.projectInfo)) }
    }

    fun updateMeasurementParams(transform: (MeasurementParams) -> MeasurementParams) {
        _uiState.update { it.copy(measurementParams = transform(it.measurementParams)) }
    }

    /**
     * Validation runs synchronously, so on invalid input the callback is never called and only
     * validationMessage changes.
     */
    fun startMeasurement(onSessionCreated: (sessionId: String) -> Unit) {
        // On invalid input, buildSession has already stored the message and returns null, so
        // nothing is saved.
        val session = buildSession() ?: return
        // The callback runs only after saveSession returns, so the id it receives refers to a
        // stored session; if saveSession throws, the callback is skipped.
        viewModelScope.launch {
            repository.saveSession(session)
            onSessionCreated(session.id)
        }
    }

    private fun buildSession(): MeasurementSession? {
        // The state is read once, so the session is built from the same snapshot that was
        // validated.
        val state = _uiState.value
        val error = validate(state.measurementParams)
        if (error != null) {
            _uiState.update { it.copy(isLoading = false, validationMessage = error) }
            return null
        }
        return MeasurementSession(
            id = UUID.randomUUID().toString(),
            projectInfo = state.projectInfo,
            measurementParams = state.measurementParams,
            // 인쇄된 마커 한 변 길이(mm): 설정에서 가져온 값을 세션에 스냅샷으로 저장한다.
            markerSizeMm = AppContainer.preferences.markerSizeMm,
        )
    }

    /** 누락 사유 메시지. 모두 통과하면 null. */
    private fun validate(params: MeasurementParams): String? = when {
        // Checks run in this order and only the first failure is reported; blank or non-numeric
        // text fails parsing, and "12.5" passes as a Double field but fails standardBlowCount,
        // which must parse as an Int.
        params.pileNumber.isBlank() -> "말뚝 번호를 입력해 주세요."
        params.pileLengthM.toDoubleOrNull() == null -> "파일 길이를 올바르게 입력해 주세요."
        params.hammerWeightTon.toDoubleOrNull() == null -> "햄머 중량을 올바르게 입력해 주세요."
        params.dropHeightM.toDoubleOrNull() == null -> "낙하고를 올바르게 입력해 주세요."
        params.targetLimitMm.toDoubleOrNull() == null -> "관입량 관리치를 올바르게 입력해 주세요."
        params.standardBlowCount.toIntOrNull() == null -> "기준 항타 횟수를 올바르게 입력해 주세요."
        params.constructionDate.isBlank() -> "시공일자를 입력해 주세요."
        params.pileSpecMm.toDoubleOrNull() == null -> "파일 규격을 올바르게 입력해 주세요."
        else -> null
    }
}
