/*
 * Uploads the pile measurements of the project for the current date as a background WorkManager
 * job. Each pile still marked PENDING_UPLOAD in the Room database gets its session and report from
 * the file repository, which are then sent to the cloud API. A pile is marked SYNCED only after
 * its own upload succeeds. The first failed upload ends the run with a retry. Control runs in
 * order: find the project, filter its piles, then upload them one at a time.
 */
package com.pelvador.aruco.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pelvador.aruco.data.AppPreferences
import com.pelvador.aruco.data.local.room.PelvadorDatabase
import com.pelvador.aruco.data.local.room.SyncState
import com.pelvador.aruco.data.repository.FileMeasurementRepository
import com.pelvador.aruco.remote.PelvadorCloudApi
import java.time.LocalDate

class PdmUploadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val db = PelvadorDatabase.get(applicationContext)
        val piles = db.pileDao()
        val projects = db.projectDao()

        // LocalDate.toString gives the ISO yyyy-MM-dd form, so only the project that matches the
        // device's current date is looked up, and pending piles of other days are not touched
        // here.
        val today = LocalDate.now().toString()
        val todayProject = projects.latestProjectForDate(today)
        // No project for today counts as success rather than retry, so WorkManager applies no
        // backoff.
        val projectId = todayProject?.id ?: return Result.success()

        // This matches the raw state string, so a pile whose state is spelled differently is never
        // selected.
        val pending = piles.listByProject(projectId).filter { it.syncState == "PENDING_UPLOAD" }
        if (pending.isEmpty()) return Result.success()

        val repository = FileMeasurementRepository(applicationContext)
        val api = PelvadorCloudApi(AppPreferences(applicationContext))
        for (pile in pending) {
            // A pile whose session has no stored report yet is not finished; a later run picks it up.
            val sessionId = pile.sessionId ?: continue
            val session = repository.getSession(sessionId) ?: continue
            val report = repository.getReport(sessionId) ?: continue
            val result = api.uploadMeasurement(
                sessionId = sessionId,
                pileNumber = session.measurementParams.pileNumber,
                project = session.projectInfo.projectName,
                avgSetMm = report.avgSetMm,
                totalSetMm = report.finalSetMm,
                cameraDistanceM = session.lastCameraDistanceM,
                markerSizeMm = session.markerSizeMm,
                blows = report.blows,
            )
            // Piles already uploaded in this run stay SYNCED; the retry only repeats the rest.
            if (!result.ok) return Result.retry()
            // The copy changes only syncState, and it runs only after the server returned ok.
            piles.update(pile.copy(syncState = SyncState.SYNCED.name))
        }
        // Piles skipped for a missing session or report also end in success; they stay
        // PENDING_UPLOAD for the next periodic run.
        return Result.success()
    }
}
