package com.pelvador.aruco.data.local

import com.pelvador.aruco.domain.model.MeasurementParams
import com.pelvador.aruco.domain.model.ProjectInfo

/**
 * 성과보고서 직렬화용 DTO.
 *
 * 날짜·시간을 ISO-8601 문자열로 표현합니다.
 */
data class PdmReportDto(
    val projectInfo:         ProjectInfo,
    val measurementParams:   MeasurementParams,
    val testDate:            String,           // ISO-8601 날짜
    val testTime:            String,           // ISO-8601 시간
    val blowCount:           Int,
    val gpsLatitude:         Double?,
    val gpsLongitude:        Double?,
    val blows:               List<BlowResultDto>,
    val finalSetMm:          Double,
    val avgSetMm:            Double,
    val reboundAvgSetMm:     Double?,
    val standardSetMm:       Double,
    val isSimulation:        Boolean = false,
    val memo:                String  = "",     // 사용자 특기사항
    val cameraDistanceM:     Double? = null,   // 카메라 거리 (m)
    val mmPerPixel:          Double? = null,   // mm/pixel 환산 계수
)
