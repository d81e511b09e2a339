package com.pelvador.aruco.data.local

import com.pelvador.aruco.domain.model.BlowResult
import com.pelvador.aruco.domain.model.PdmReport
import java.time.LocalDate
import java.time.LocalTime

/** [PdmReport] 도메인 모델 → 직렬화 DTO 변환 */
fun PdmReport.toDto(isSimulation: Boolean = false) = PdmReportDto(
    projectInfo        = projectInfo,
    measurementParams  = measurementParams,
    testDate           = testDate.toString(),
    testTime           = testTime.toString(),
    blowCount          = blowCount,
    gpsLatitude        = gpsLatitude,
    gpsLongitude       = gpsLongitude,
    blows              = blows.map { BlowResultDto(it.blowIndex, it.netSetMm, it.cumulativeSetMm, it.reboundMm) },
    finalSetMm         = finalSetMm,
    avgSetMm           = avgSetMm,
    reboundAvgSetMm    = reboundAvgSetMm,
    standardSetMm      = standardSetMm,
    isSimulation       = isSimulation,
    memo               = memo,
    cameraDistanceM    = cameraDistanceM,
    mmPerPixel         = mmPerPixel,
)

/** 직렬화 DTO → [PdmReport] 도메인 모델 변환 */
fun PdmReportDto.toDomain(): PdmReport = PdmReport(
    projectInfo        = projectInfo,
    measurementParams  = measurementParams,
    testDate           = LocalDate.parse(testDate),
    testTime           = LocalTime.parse(testTime),
    blowCount          = blowCount,
    gpsLatitude        = gpsLatitude,
    gpsLongitude       = gpsLongitude,
    blows              = blows.map { BlowResult(it.blowIndex, it.netSetMm, it.cumulativeSetMm, it.reboundMm) },
    finalSetMm         = finalSetMm,
    avgSetMm           = avgSetMm,
    reboundAvgSetMm    = reboundAvgSetMm,
    standardSetMm      = standardSetMm,
    memo               = memo,
    cameraDistanceM    = cameraDistanceM,
    mmPerPixel         = mmPerPixel,
)
