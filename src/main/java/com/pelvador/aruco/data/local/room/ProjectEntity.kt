/*
 * One row of the projects table, holding site, crew and hammer settings plus default pile target
 * limit and spec. createdAtMillis is set when the object is built and decides which project counts
 * as latest for a date.
 */
package com.pelvador.aruco.data.local.room

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "projects")
data class ProjectEntity(
    @PrimaryKey val id: String,
    val projectName: String,
    val workArea: String,
    val scheduledDate: String,
    val inspector: String,
    val operator: String,
    val constructionLocation: String,
    val constructionMethod: String,
    val hammerType: String,
    val hammerWeightTon: String,
    val dropHeightM: String,
    val defaultTargetLimitMm: Double,
    val defaultPileSpecMm: Int,
    val syncState: String = "PENDING_UPLOAD",
    val createdAtMillis: Long = System.currentTimeMillis()
)
