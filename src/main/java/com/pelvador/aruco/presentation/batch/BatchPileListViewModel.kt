/*
 * Lists the piles of today's project and keeps them in one StateFlow of BatchPileUiState. refresh
 * gets or creates the project from preference values, may seed demo piles, then loads piles for
 * the current query. onSearchChange stores the query at once and reloads the piles asynchronously.
 * startPileSession opens a work session for a pile.
 */
package com.pelvador.aruco.presentation.batch

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvador.aruco.data.repository.OfficeProjectSeed
import com.pelvador.aruco.data.repository.PileWorkRepository
import com.pelvador.aruco.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BatchPileListViewModel(
    private val pileWorkRepository: PileWorkRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(BatchPileUiState())
    val uiState: StateFlow<BatchPileUiState> = _uiState.asStateFlow()

    /**
     * Loading begins at construction, so collectors see the default isLoading true until this
     * first refresh finishes.
     */
    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            // Any earlier message is cleared when a refresh begins.
            _uiState.update { it.copy(isLoading = true, message = null) }
            val project = pileWorkRepository.ensureTodayProject(defaultSeed())
            // In local test mode, seed demo piles when the project has none yet
            if (AppContainer.preferences.isLocalTest &&
                pileWorkRepository.searchPiles(project.id, "").isEmpty()
            ) {
                pileWorkRepository.bulkCreatePiles(
                    projectId = project.id,
                    fromNumber = 1,
                    toNumber = 5,
                    pileType = "DEMO",
                    pileLengthM = "10",
                    locationLabel = "데모",
                )
            }
            // The query is read only now, so a query typed while the project was still loading is
            // applied here.
            val piles = pileWorkRepository.searchPiles(project.id, _uiState.value.searchQuery)
            _uiState.update {
                it.copy(project = project, piles = piles, isLoading = false)
            }
        }
    }

    fun onSearchChange(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
        viewModelScope.launch {
            // Until refresh has set the project, the query is only stored and no search runs; the
            // later refresh picks it up.
            val projectId = _uiState.value.project?.id ?: return@launch
            val piles = pileWorkRepository.searchPiles(projectId, query)
            // Searches can finish out of order; only the one for the query still shown may set
            // the list.
            _uiState.update { if (it.searchQuery == query) it.copy(piles = piles) else it }
        }
    }

    /**
     * Suspends until the repository has created the session, then returns its id; marker size and
     * blow count come from current preferences.
     */
    suspend fun startPileSession(pileId: String): String {
        val prefs = AppContainer.preferences
        return pileWorkRepository.startSessionForPile(
            pileId = pileId,
            markerSizeMm = prefs.markerSizeMm,
            blowCount = prefs.targetBlowCount,
        ).id
    }

    /**
     * Any status code not listed is returned unchanged.
     */
    fun statusLabel(status: String): String = when (status) {
        "PENDING" -> "대기"
        "IN_PROGRESS" -> "진행"
        "COMPLETED" -> "완료"
        "ANOMALY" -> "이상"
        else -> status
    }

    /**
     * A blank company name falls back to the demo name; other unset fields are empty strings or
     * zero.
     */
    private fun defaultSeed(): OfficeProjectSeed {
        val prefs = AppContainer.preferences
        return OfficeProjectSeed(
            projectName = prefs.companyName.ifBlank { "가상회사 데모" },
            workArea = prefs.rigId,
            inspector = "",
            operator = prefs.userLogin,
            constructionLocation = "",
            constructionMethod = "",
            hammerType = "",
            hammerWeightTon = "",
            dropHeightM = "",
            targetLimitMm = 4.0,
            pileSpecMm = 0,
        )
    }
}
