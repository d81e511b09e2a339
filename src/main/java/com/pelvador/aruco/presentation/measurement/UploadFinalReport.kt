package com.pelvador.aruco.presentation.measurement

import com.pelvador.aruco.domain.model.BlowResult
import com.pelvador.aruco.domain.model.MeasurementSession
import com.pelvador.aruco.domain.model.PdmReport
import com.pelvador.aruco.remote.CloudResult
import com.pelvador.aruco.remote.PelvadorCloudApi

/**
 * The session id is sent as sessionId, and finalSetMm is sent as totalSetMm. The marker size is
 * the effective one, the same value the analysis uses.
 */
fun MeasurementViewModel.uploadFinalReport(
        session: MeasurementSession,
        report: PdmReport,
        blows: List<BlowResult>,
    ): CloudResult =
        PelvadorCloudApi(preferences).uploadMeasurement(
            sessionId = sessionId,
            pileNumber = session.measurementParams.pileNumber,
            project = session.projectInfo.projectName,
            avgSetMm = report.avgSetMm,
            totalSetMm = report.finalSetMm,
            cameraDistanceM = lastCameraDistanceM,
            markerSizeMm = effectiveMarkerMm(),
            blows = blows,
        )
