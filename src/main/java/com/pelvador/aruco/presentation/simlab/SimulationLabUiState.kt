/*
 * Immutable state for the simulation lab screen; the defaults describe an idle lab with zero
 * progress, no self-test result and no session.
 */
package com.pelvador.aruco.presentation.simlab

import com.pelvador.aruco.simulation.BlowDetectionSelfTest

data class SimulationLabUiState(
    val isRunning: Boolean = false,
    val analysisProgress: Int = 0,
    val statusMessage: String = "사무실 테스트 랩 — 현장 없이 알고리즘·UI를 검증합니다.",
    val selfTestResult: BlowDetectionSelfTest.Result? = null,
    val lastSessionId: String? = null
)
