/*
 * Holds one recorded blow on a pile within a session: its net and cumulative set, optional
 * rebound, and an upload state that starts as pending.
 */
package com.pelvador.aruco.data.local.room

data class StrikeRecordEntity(
    val id: String,
    val pileId: String,
    val sessionId: String,
    val blowIndex: Int,
    val netSetMm: Double,
    val cumulativeSetMm: Double,
    val reboundMm: Double?,
    val videoPath: String? = null,
    val anomalyFlags: String? = null,
    val syncState: String = SyncState.PENDING_UPLOAD.name,
    val recordedAtMillis: Long = System.currentTimeMillis()
)
