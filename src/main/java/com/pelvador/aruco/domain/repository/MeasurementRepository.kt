package com.pelvador.aruco.domain.repository

import com.pelvador.aruco.domain.model.MeasurementSession
import com.pelvador.aruco.domain.model.PdmReport

/**
 * Stores sessions and their analyzed reports, keyed by session id. updateReport reads the stored
 * report, passes it through transform, and writes the result back under the same id.
 */
interface MeasurementRepository {

    /** 세션 메타데이터 저장. */
    suspend fun saveSession(session: MeasurementSession)

    /** id로 세션 조회 (저장 전이면 null). */
    suspend fun getSession(sessionId: String): MeasurementSession?

    /** 세션의 분석 리포트 저장. */
    suspend fun saveReport(report: PdmReport, sessionId: String, isSimulation: Boolean)

    /** 세션의 분석 리포트 저장. */
    suspend fun saveReport(report: PdmReport, sessionId: String)

    /** 저장된 리포트를 읽어 [transform]을 적용한 뒤 다시 저장. */
    suspend fun updateReport(sessionId: String, transform: (PdmReport) -> PdmReport)

    /** 세션 id로 리포트 조회 (없으면 null). */
    suspend fun getReport(sessionId: String): PdmReport?

    /** 계측 세션 하나의 데이터 전체 삭제. */
    suspend fun deleteMeasurement(sessionId: String)
}
