/*
 * Declares the single Room database with the project, pile and strike-record tables, and hands out
 * their DAOs from one shared instance that is built on first use.
 */
package com.pelvador.aruco.data.local.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [ProjectEntity::class, PileEntity::class, StrikeRecordEntity::class],
    version = 1,
    exportSchema = false
)
abstract class PelvadorDatabase : RoomDatabase() {
    abstract fun projectDao(): ProjectDao
    abstract fun pileDao(): PileDao
    abstract fun strikeRecordDao(): StrikeRecordDao

    companion object {
        @Volatile
        private var instance: PelvadorDatabase? = null

        /**
         * The volatile read skips the lock once the instance exists. The second null check inside
         * synchronized stops two threads from each building a database. Using the application
         * context keeps no Activity alive.
         */
        fun get(context: Context): PelvadorDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                PelvadorDatabase::class.java,
                "pelvador_pdam.db"
            ).build().also { instance = it }
        }
    }
}
