/*
 * Builds the view models that need constructor arguments, which the default factory cannot supply.
 * The batch factory reads its repository from AppContainer when create runs. The other two carry
 * the repository and session id given by the caller, and the report factory also carries the
 * Application. Every create returns a new instance whatever modelClass is.
 */
package com.pelvador.aruco.presentation

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvador.aruco.di.AppContainer
import com.pelvador.aruco.domain.repository.MeasurementRepository
import com.pelvador.aruco.presentation.batch.BatchPileListViewModel
import com.pelvador.aruco.presentation.measurement.MeasurementViewModel
import com.pelvador.aruco.presentation.report.ReportViewModel

// Each factory builds only its own view model; the cast is safe because viewModel() asks for that
// class.

class BatchPileListViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        BatchPileListViewModel(AppContainer.pileWorkRepository) as T
}

/**
 * Holds one session id for the factory's whole life, so every view model it creates works on that
 * session.
 */
class MeasurementViewModelFactory(
    private val repository: MeasurementRepository,
    private val sessionId: String,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        MeasurementViewModel(repository, sessionId) as T
}

class ReportViewModelFactory(
    private val application: Application,
    private val repository: MeasurementRepository,
    private val sessionId: String,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ReportViewModel(application, repository, sessionId) as T
}
