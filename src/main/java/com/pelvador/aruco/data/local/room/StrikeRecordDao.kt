package com.pelvador.aruco.data.local.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * REPLACE overwrites a record with the same key. listForPile returns records oldest first.
 */
@Dao
interface StrikeRecordDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: StrikeRecordEntity)

    @Query("SELECT * FROM strike_records WHERE pileId = :pileId ORDER BY recordedAt ASC")
    suspend fun listForPile(pileId: String): List<StrikeRecordEntity>

    /**
     * Undo removes the newest blow of this pile's session only. SQLite's DELETE takes no ORDER BY,
     * so the row is chosen by id in a subquery.
     */
    @Query(
        "DELETE FROM strike_records WHERE id = (SELECT id FROM strike_records " +
            "WHERE pileId = :pileId AND sessionId = :sessionId ORDER BY blowIndex DESC, recordedAtMillis DESC LIMIT 1)"
    )
    suspend fun deleteLastForSession(pileId: String, sessionId: String)
}
