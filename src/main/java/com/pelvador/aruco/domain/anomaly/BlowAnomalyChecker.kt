package com.pelvador.aruco.domain.anomaly

/**
 * Pure-domain anomaly checker — no Android dependencies, fully unit-testable.
 *
 * Rules:
 *  - Over-penetration: net set > 2.5× target limit → critical;
 *    net set > target limit → warning.
 *  - Low rebound: rebound < 0.3 mm (by default) → critical.
 */
object BlowAnomalyChecker {

    /** Multiplier applied to target limit to detect over-penetration. */
    const val OVER_PENETRATION_MULTIPLIER = 2.5

    /** Minimum acceptable rebound in mm. Below this → low-rebound anomaly. */
    const val DEFAULT_REBOUND_MIN_MM = 0.3

    /**
     * Evaluate a single blow and return all detected anomalies.
     * Returns an empty list when everything looks normal.
     *
     * @param netSetMm      Net penetration per blow in mm.
     * @param targetLimitMm Target per-blow limit (관리치) in mm.
     * @param reboundMm     Rebound per blow in mm; null if unavailable.
     * @param reboundMinMm  Configurable low-rebound floor (default 0.3 mm).
     */
    fun check(
        netSetMm: Double,
        targetLimitMm: Double,
        reboundMm: Double?,
        reboundMinMm: Double = DEFAULT_REBOUND_MIN_MM
    ): List<BlowAnomaly> {
        val anomalies = mutableListOf<BlowAnomaly>()

        // ── Over-penetration ──────────────────────────────────────────────────
        val overPenThreshold = OVER_PENETRATION_MULTIPLIER * targetLimitMm
        // Both comparisons are strict and the branches exclude each other, so there is at most one
        // OVER_PENETRATION entry. With a 2 mm target the threshold is 5 mm: 6 mm is critical, 3 mm
        // is a warning, and 2 mm gives nothing. A zero target makes any positive net set critical.
        if (netSetMm > overPenThreshold) {
            anomalies += BlowAnomaly(
                code = AnomalyCode.OVER_PENETRATION,
                message = "Over-penetration Detected (Check Bedrock/Soft Soil)",
                severity = AnomalySeverity.CRITICAL
            )
        } else if (netSetMm > targetLimitMm) {
            // Exceeds target but not critically — warning level.
            anomalies += BlowAnomaly(
                code = AnomalyCode.OVER_PENETRATION,
                message = "관리치 초과 — 소장 확인 필요",
                severity = AnomalySeverity.WARNING
            )
        }

        // ── Low rebound (structural integrity) ───────────────────────────────
        if (reboundMm != null && reboundMm < reboundMinMm) {
            // A null rebound is never flagged, and a rebound exactly at the floor passes.
            anomalies += BlowAnomaly(
                code = AnomalyCode.LOW_REBOUND,
                message = "Abnormal Rebound (Check Structural Integrity)",
                severity = AnomalySeverity.CRITICAL
            )
        }

        // Any over-penetration entry comes before the low-rebound entry.
        return anomalies
    }
}
