/*
 * Selects whether measurement comes from a live camera or file analysis.
 */
package com.pelvador.aruco.presentation.measurement

enum class MeasurementCaptureMode {
    LIVE_CAMERA,
    FILE_ANALYSIS
}
