package com.pelvador.aruco.domain.anomaly

/**
 * One finding from BlowAnomalyChecker.check; a single blow can yield several.
 */
data class BlowAnomaly(
    val code: AnomalyCode,
    /** Human-readable description — display only, do NOT branch on this. */
    val message: String,
    val severity: AnomalySeverity
)
