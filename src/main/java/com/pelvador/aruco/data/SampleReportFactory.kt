/*
 * Builds a fixed demonstration PdmReport from fixed blow data and fixed report values. The caller
 * supplies only the project and measurement parameters.
 */
package com.pelvador.aruco.data

import com.pelvador.aruco.domain.model.BlowResult
import com.pelvador.aruco.domain.model.MeasurementParams
import com.pelvador.aruco.domain.model.PdmReport
import com.pelvador.aruco.domain.model.ProjectInfo
import java.time.LocalDate
import java.time.LocalTime

object SampleReportFactory {

    /** 고정된 예시 타격 데이터로 샘플 보고서를 만든다 */
    fun fromSession(
        projectInfo: ProjectInfo,
        measurementParams: MeasurementParams,
    ): PdmReport {
        // Each third argument is the running total of the second, e.g. 6.3 + 7.1 = 13.4, ending at
        // 30.9.
        val blows = listOf(
            BlowResult(1, 6.3, 6.3),
            BlowResult(2, 7.1, 13.4),
            BlowResult(3, 5.8, 19.2),
            BlowResult(4, 5.2, 24.4),
            BlowResult(5, 6.5, 30.9),
        )
        // 30.9 matches the last cumulative value, and 6.2 is 30.9 / 5 = 6.18 rounded. A
        // non-numeric targetLimitMm falls back to 4.0.
        return PdmReport(
            projectInfo,
            measurementParams,
            LocalDate.of(2026, 9, 21),
            LocalTime.of(11, 10, 59),
            blows.size,
            34.88875303,
            126.41726493,
            blows,
            30.9,
            6.2,
            null,
            measurementParams.targetLimitMm.toDoubleOrNull() ?: 4.0,
        )
    }
}
