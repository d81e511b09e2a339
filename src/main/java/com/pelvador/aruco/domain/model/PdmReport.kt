/*
 * Immutable report snapshot: project data, parameters, test date and time, optional GPS position,
 * blows and set statistics.
 */
package com.pelvador.aruco.domain.model

import java.time.LocalDate
import java.time.LocalTime

data class PdmReport(
    val projectInfo: ProjectInfo,
    val measurementParams: MeasurementParams,
    val testDate: LocalDate,
    val testTime: LocalTime,
    val blowCount: Int,
    val gpsLatitude: Double?,
    val gpsLongitude: Double?,
    val blows: List<BlowResult>,
    val finalSetMm: Double,
    val avgSetMm: Double,
    val reboundAvgSetMm: Double?,
    val standardSetMm: Double,
    val memo: String = "",
    val cameraDistanceM: Double? = null,
    val mmPerPixel: Double? = null
) {
    /**
     * Read from measurementParams at construction; as a body property it is left out of equals,
     * hashCode, toString and copy.
     */
    val hammerType: String = measurementParams.hammerType
}
