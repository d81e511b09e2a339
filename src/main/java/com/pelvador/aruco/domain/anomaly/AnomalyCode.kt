package com.pelvador.aruco.domain.anomaly

/**
 * Identifies the specific anomaly found in a blow.
 * Use this code for programmatic branching rather than the anomaly message.
 */
enum class AnomalyCode {
    /** Net set exceeds the target limit — possible bedrock or soft soil. */
    OVER_PENETRATION,

    /** Rebound is too small — structural integrity concern. */
    LOW_REBOUND,

    /** No anomalies detected. */
    NONE
}
