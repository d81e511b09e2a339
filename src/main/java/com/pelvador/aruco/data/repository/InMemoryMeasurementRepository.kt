/*
 * Keeps sessions and reports in two concurrent maps keyed by session id, so nothing outlives the
 * process. Saving replaces any earlier entry for the same id, and deleting a measurement removes
 * both the session and its report.
 */
package com.pelvador.aruco.data.repository

import com.pelvador.aruco.domain.model.MeasurementSession
import com.pelvador.aruco.domain.model.PdmReport
import com.pelvador.aruco.domain.repository.MeasurementRepository
import java.util.concurrent.ConcurrentHashMap

class InMemoryMeasurementRepository : MeasurementRepository {
    private val sessions = ConcurrentHashMap<String, MeasurementSession>()
    private val reports = ConcurrentHashMap<String, PdmReport>()

    override suspend fun saveSession(session: MeasurementSession) {
        sessions[session.id] = session
    }

    override suspend fun getSession(sessionId: String): MeasurementSession? = sessions[sessionId]

    override suspend fun getReport(sessionId: String): PdmReport? = reports[sessionId]

    override suspend fun saveReport(report: PdmReport, sessionId: String) {
        saveReport(report = report, sessionId = sessionId, isSimulation = false)
    }

    /**
     * The simulation flag is not stored, so both overloads write the same map in the same way.
     */
    override suspend fun saveReport(report: PdmReport, sessionId: String, isSimulation: Boolean) {
        reports[sessionId] = report
    }

    override suspend fun updateReport(sessionId: String, transform: (PdmReport) -> PdmReport) {
        // If no report exists for the id, the update does nothing and transform is never called.
        val current = reports[sessionId] ?: return
        reports[sessionId] = transform(current)
    }

    override suspend fun deleteMeasurement(sessionId: String) {
        sessions.remove(sessionId)
        reports.remove(sessionId)
    }
}
