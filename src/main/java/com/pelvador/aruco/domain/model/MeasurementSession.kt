/*
 * Immutable state of one measurement run: project details, parameters, a 150 mm default marker
 * size, and saved blows.
 */
package com.pelvador.aruco.domain.model

data class MeasurementSession(
    val id: String,
    val projectInfo: ProjectInfo,
    val measurementParams: MeasurementParams,
    val pileId: String? = null,
    val markerSizeMm: Double = 150.0,
    val savedBlows: List<BlowResult> = emptyList(),
    val lastCameraDistanceM: Double? = null,
    val lastMmPerPixel: Double? = null
)
