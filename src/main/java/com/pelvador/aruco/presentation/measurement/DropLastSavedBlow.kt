/*
 * Drops the final blow from the given list, then writes the shortened list to the session, the
 * repository and the UI state.
 */
package com.pelvador.aruco.presentation.measurement

import com.pelvador.aruco.domain.model.BlowResult
import kotlinx.coroutines.flow.update

internal suspend fun dropLastSavedBlow(
    current: List<BlowResult>,
    model: MeasurementViewModel,
) {
    val withoutLast = current.dropLast(1)
    // With no active session it returns before touching the repository or the UI.
    val session = model.session ?: return
    val updatedSession = session.copy(savedBlows = withoutLast)
    model.session = updatedSession
    model.repository.saveSession(updatedSession)
    model._uiState.update {
        it.copy(
            savedBlows = withoutLast,
            statusMessage = model.progressMessage(withoutLast.size, it.targetBlowCount)
        )
    }
}
