/*
 * Schedules PdmUploadWorker to run every 15 minutes while a network connection is available, under
 * one unique work name.
 */
package com.pelvador.aruco.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object SyncManager {

    private const val WORK_NAME = "pelvador_pdam_upload"

    fun schedulePeriodicUpload(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = PeriodicWorkRequest.Builder(PdmUploadWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()
        // KEEP leaves an existing schedule with this name in place, so repeated calls neither
        // duplicate the work nor reset its timer.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }
}
