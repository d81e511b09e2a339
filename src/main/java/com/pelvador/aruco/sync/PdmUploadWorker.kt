package com.pelvador.aruco.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pelvador.aruco.data.local.room.PelvadorDatabase
import java.time.LocalDate

class PdmUploadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val db = PelvadorDatabase.get(applicationContext)
        val piles = db.pileDao()
        val projects = db.projectDao()

        // ISO date (yyyy-MM-dd) in the device's time zone, so the upload only looks at the project
        // for the local calendar day.
        val today = LocalDate.now().toString()
        val todayProject = projects.latestProjectForDate(today)
        // Returning success rather than retry when there is no project for today, so WorkManager
        // waits for the next period instead of backing off.
        val projectId = todayProject?.id ?: return Result.success()

        val pending = piles.listByProject(projectId).filter { it.syncState == "PENDING_UPLOAD" }
        if (pending.isEmpty()) return Result.success()

        return Result.success()
    }
}
