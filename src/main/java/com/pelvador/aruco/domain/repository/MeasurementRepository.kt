package com.pelvador.aruco.domain.repository

import com.pelvador.aruco.domain.model.MeasurementSession
import com.pelvador.aruco.domain.model.PdmReport

/**
 * Stores sessions and their analyzed reports, keyed by session id. updateReport reads the stored
 * report, passes it through transform, and writes the result back under the same id.
 */
interface MeasurementRepository {

    /** Lưu session metadata. */
    suspend fun saveSession(session: MeasurementSession)

    /** Lấy session theo id (null nếu chưa lưu). */
    suspend fun getSession(sessionId: String): MeasurementSession?

    /** Lưu report đã phân tích cho session. */
    suspend fun saveReport(report: PdmReport, sessionId: String, isSimulation: Boolean)

    /** Lưu report đã phân tích cho session. */
    suspend fun saveReport(report: PdmReport, sessionId: String)

    /** Đọc report hiện có, apply [transform], rồi ghi lại. */
    suspend fun updateReport(sessionId: String, transform: (PdmReport) -> PdmReport)

    /** Lấy report theo session id (null nếu chưa có). */
    suspend fun getReport(sessionId: String): PdmReport?

    /** Xóa toàn bộ dữ liệu của một measurement session. */
    suspend fun deleteMeasurement(sessionId: String)
}
