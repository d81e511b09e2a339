/*
 * Immutable snapshot of the pile list screen; isLoading starts true, so the screen shows loading
 * until the first refresh.
 */
package com.pelvador.aruco.presentation.batch

import com.pelvador.aruco.data.local.room.PileEntity
import com.pelvador.aruco.data.local.room.ProjectEntity

data class BatchPileUiState(
    val project: ProjectEntity? = null,
    val piles: List<PileEntity> = emptyList(),
    val searchQuery: String = "",
    val isLoading: Boolean = true,
    val message: String? = null,
)
