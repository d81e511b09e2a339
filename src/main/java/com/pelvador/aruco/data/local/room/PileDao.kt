/*
 * Reads and writes pile rows scoped to one project. Every list query returns rows in ascending
 * sortOrder, so callers get the same fixed sequence whichever read they use.
 */
package com.pelvador.aruco.data.local.room

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface PileDao {
    /**
     * Room re-emits on this Flow whenever the piles table changes, so observers receive the full
     * list again after any write.
     */
    @Query("SELECT * FROM piles WHERE projectId = :projectId ORDER BY sortOrder ASC")
    fun observeByProject(projectId: String): Flow<List<PileEntity>>

    @Query("SELECT * FROM piles WHERE projectId = :projectId ORDER BY sortOrder ASC")
    suspend fun listByProject(projectId: String): List<PileEntity>

    @Query("SELECT * FROM piles WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): PileEntity?

    @Query(
        """
        SELECT * FROM piles 
        WHERE projectId = :projectId 
          AND (:query = '' OR pileNumber LIKE '%' || :query || '%' OR locationLabel LIKE '%' || :query || '%')
        ORDER BY sortOrder ASC
        """
    )
    /**
     * An empty query returns every pile of the project. Otherwise a pile matches when either
     * pileNumber or locationLabel contains the text, so "A1" matches both "A12" and "BA1".
     */
    suspend fun search(projectId: String, query: String): List<PileEntity>

    /**
     * Inserts new ids and updates rows whose id already exists.
     */
    @Upsert
    suspend fun upsertAll(piles: List<PileEntity>)

    @Update
    suspend fun update(pile: PileEntity)

    /**
     * Status is compared as text, so callers must pass a PileStatus name such as "PENDING". The
     * call returns the lowest-sortOrder match, or null when none exists.
     */
    @Query("SELECT * FROM piles WHERE projectId = :projectId AND status = :status ORDER BY sortOrder ASC LIMIT 1")
    suspend fun firstWithStatus(projectId: String, status: String): PileEntity?

    @Query("DELETE FROM piles WHERE projectId = :projectId")
    suspend fun deleteByProject(projectId: String)
}
