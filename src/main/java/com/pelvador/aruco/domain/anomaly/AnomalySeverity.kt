package com.pelvador.aruco.domain.anomaly

/** Severity level of a detected anomaly. */
enum class AnomalySeverity { WARNING, CRITICAL }
