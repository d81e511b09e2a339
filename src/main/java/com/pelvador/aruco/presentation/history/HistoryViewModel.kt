package com.pelvador.aruco.presentation.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvador.aruco.data.local.HistoryEntryDto
import com.pelvador.aruco.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * No constructor arguments, so HistoryScreen's default viewModel() can build it; the history index
 * lives only in the file repository.
 */
class HistoryViewModel : ViewModel() {

    private val repository = AppContainer.requireRepository()

    private val _entries = MutableStateFlow<List<HistoryEntryDto>>(emptyList())
    val entries: StateFlow<List<HistoryEntryDto>> = _entries.asStateFlow()

    fun deleteEntry(sessionId: String) {
        viewModelScope.launch {
            repository.deleteMeasurement(sessionId)
            _entries.value = repository.listHistory()
        }
    }

    /** Called by HistoryScreen each time it is shown: the restored tab keeps this instance. */
    fun reload() {
        viewModelScope.launch { _entries.value = repository.listHistory() }
    }
}
