/*
 * One row of the piles table, linked to its project by projectId. Status stores a PileStatus name
 * and starts as PENDING, and syncState starts as PENDING_UPLOAD.
 */
package com.pelvador.aruco.data.local.room

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "piles")
data class PileEntity(
    @PrimaryKey val id: String,
    val projectId: String,
    val pileNumber: String,
    val locationLabel: String,
    val pileType: String,
    val pileLengthM: String,
    val pileSpecMm: Int,
    val targetLimitMm: Double,
    val status: String = PileStatus.PENDING.name,
    val sessionId: String? = null,
    val sortOrder: Int,
    val syncState: String = "PENDING_UPLOAD",
    val anomalyNote: String? = null,
    val updatedAtMillis: Long = System.currentTimeMillis()
)
