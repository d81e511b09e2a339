/*
 * Holds the measurement screen's state as one immutable value. MeasurementUiState gathers the
 * camera, marker calibration, distance, live tracking, recording and blow review fields, and
 * OverlayCorner supplies the points for its overlayCorners list. Every property has a default, so
 * calling the constructor with no arguments gives a starting state. Being a data class, a new
 * state can be made with copy() by changing only the fields that differ.
 */
package com.pelvador.aruco.presentation.measurement

import com.pelvador.aruco.domain.anomaly.BlowAnomaly
import com.pelvador.aruco.domain.model.BlowResult
import com.pelvador.aruco.domain.model.StrikeMode

/**
 * Fields with no value yet are nullable and start as null, such as estimatedDistanceM,
 * markerSidePx and the live millimetre readings. actualDistanceInput is kept as a String rather
 * than a number. Equality compares every field, including list contents, so two states built from
 * equal values are equal.
 */
data class MeasurementUiState(
    val sessionId: String = "",
    val sessionReady: Boolean = false,
    val statusMessage: String = "카메라 준비 중…",
    val cameraReady: Boolean = false,
    val cameraPermissionDenied: Boolean = false,
    val hardwareLocked: Boolean = false,
    val markerDetected: Boolean = false,
    val homographyCalibrated: Boolean = false,
    val calibrationStable: Boolean = false,
    val consecutiveHits: Int = 0,
    val strikeMode: StrikeMode = StrikeMode.SINGLE,
    val mmScaleFactor: Double = 1.0,
    val actualDistanceInput: String = "",
    val estimatedDistanceM: Double? = null,
    val markerSidePx: Double? = null,
    val configuredMarkerSizeMm: Double = 150.0,
    val distanceCalibrationHint: String? = null,
    val distanceInRange: Boolean = false,
    val environmentReady: Boolean = false,
    val autoEnvTooFar: Boolean = false,
    val autoEnvTooClose: Boolean = false,
    val isRecording: Boolean = false,
    val isAnalyzing: Boolean = false,
    val analysisProgress: Int = 0,
    val overlayCorners: List<OverlayCorner> = emptyList(),
    val overlayImageWidth: Int = 1,
    val overlayImageHeight: Int = 1,
    val overlayMarkerId: Int? = null,
    val liveTracking: Boolean = false,
    val liveDeltaMm: Double? = null,
    val liveTrackFrames: Int = 0,
    val liveBlowDrafts: List<PendingBlowDraft> = emptyList(),
    val liveYMm: Double? = null,
    val livePeakMm: Double? = null,
    val liveMmPerPixel: Double? = null,
    val livePhase: String = "",
    val liveNoiseRejected: Int = 0,
    val liveCooldownSec: Int = 0,
    val liveLastBlowTMs: Long = 0L,
    val liveTrace: List<Float> = emptyList(),
    val deadTimeSec: Double = 30.0,
    val errorMessage: String? = null,
    val selectedVideoUri: String? = null,
    val targetBlowCount: Int = 5,
    val savedBlows: List<BlowResult> = emptyList(),
    val pendingBlow: PendingBlowDraft? = null,
    val pendingAnomalies: List<BlowAnomaly> = emptyList(),
    val pendingBurst: List<PendingBlowDraft> = emptyList(),
    val pendingBurstNote: String? = null,
    val pileNumber: String = "",
    val pileId: String? = null,
    /** 원격 연결 상태 문구 */
    val remoteLinkStatus: String = "",
    /** 원격 송신 PIN */
    val remotePin: String = ""
)

/** A marker corner in stream image pixels, before MarkerRoiOverlay maps it onto the preview. */
data class OverlayCorner(val x: Float, val y: Float)
