/*
 * Holds one saved session's summary, with value equality and copy generated by the data class.
 */
package com.pelvador.aruco.data.local

data class HistoryEntryDto(
    val sessionId: String,
    val savedAtMillis: Long,
    val projectName: String,
    val pileNumber: String,
    val finalSetMm: Double,
    val blowCount: Int,
    val isSimulation: Boolean,
)
