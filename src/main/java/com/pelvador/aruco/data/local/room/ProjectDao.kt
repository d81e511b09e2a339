/*
 * Stores and fetches projects. Upsert replaces any row with the same id. The date lookup picks the
 * newest createdAtMillis among rows whose scheduledDate text equals the argument exactly.
 */
package com.pelvador.aruco.data.local.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ProjectDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(project: ProjectEntity)

    @Query("SELECT * FROM projects WHERE id = :id")
    suspend fun getById(id: String): ProjectEntity?

    @Query("SELECT * FROM projects WHERE scheduledDate = :date ORDER BY createdAtMillis DESC LIMIT 1")
    suspend fun latestProjectForDate(date: String): ProjectEntity?
}
