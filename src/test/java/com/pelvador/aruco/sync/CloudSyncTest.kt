/*
 * Runs the upload worker and the cloud pile import against an in-process CloudStub server that is
 * started once for the class. Before each test, WorkManager's static singleton is cleared by
 * reflection and initialised again. runUpload then enqueues a one-time request and polls its
 * WorkInfo, idling the main looper, until the run finishes or is queued for a retry. measuredPile
 * builds the shared fixture through the app container's repositories: two piles, one with a stored
 * report and marked completed. Assertions read the pile rows from the database and the request
 * lines the stub logged.
 */
package com.pelvador.aruco.sync

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.pelvador.aruco.data.SampleReportFactory
import com.pelvador.aruco.data.local.room.PileEntity
import com.pelvador.aruco.data.repository.OfficeProjectSeed
import com.pelvador.aruco.di.AppContainer
import com.pelvador.aruco.remote.CloudStub
import com.pelvador.aruco.remote.PelvadorCloudApi
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class CloudSyncTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * These getters go through AppContainer on every use instead of caching an instance.
     */
    private val prefs get() = AppContainer.preferences
    private val repo get() = AppContainer.pileWorkRepository
    private val piles get() = AppContainer.database.pileDao()

    @Before
    fun startWorkManager() {
        // WorkManager's singleton outlives each test's fresh app in this sandbox. The manifest's
        // initializer, which Robolectric does not run, uses the default configuration too.
        for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
            // Nulls both static instance fields, because WorkManager.initialize throws once an
            // instance already exists.
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        WorkManager.initialize(context, Configuration.Builder().build())
    }

    /**
     * Runs PdmUploadWorker through WorkManager once. SyncManager's periodic request waits for a
     * connected network, which Robolectric's ConnectivityManager never reports to WorkManager.
     */
    private fun runUpload(): WorkInfo {
        val work = WorkManager.getInstance(context)
        val request = OneTimeWorkRequest.from(PdmUploadWorker::class.java)
        work.enqueue(request)
        // Polling gives up after 20 seconds so a stuck worker fails the test instead of hanging
        // it.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            val info = work.getWorkInfoById(request.id).get()!!
            // A retried run goes back to ENQUEUED with its attempt counted.
            if (info.state.isFinished || info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0) return info
            // The failure message includes the last WorkInfo seen.
            check(System.currentTimeMillis() < end) { "upload did not run: $info" }
            // Runs main-thread tasks posted during the run; the short sleep lets WorkManager's
            // background executor make progress between polls.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }

    /**
     * Piles 7 and 8 appended to today's project (the database instance outlives a test, so the
     * project may hold earlier piles); pile 7 measured, its session and report stored, completed.
     */
    private fun measuredPile(): Pair<PileEntity, PileEntity> = runBlocking {
        val project = repo.ensureTodayProject(
            OfficeProjectSeed("B현장", "B구역", "검측", "기사", "부산", "타격", "유압", "7", "1.0", 4.0, 500),
        )
        repo.bulkCreatePiles(project.id, 7, 8, "PHC", "12", "B구역 1열")
        // Depends on the two new piles being the last rows the project lists, pile 7 then pile 8.
        val (done, open) = piles.listByProject(project.id).takeLast(2)
        // The 150.0 given here comes back as markerSizeMm in the uploaded JSON.
        val session = repo.startSessionForPile(done.id, 150.0)
        AppContainer.measurementRepository.saveReport(
            SampleReportFactory.fromSession(session.projectInfo, session.measurementParams), session.id,
        )
        repo.markPileCompleted(done.id)
        piles.getById(done.id)!! to open
    }

    @Test
    fun uploadWorkerSendsACompletedPilesReportAndMarksItSynced() {
        // Logs in before the upload; the refused-upload test skips this step.
        assertTrue(PelvadorCloudApi(prefs).login("DEMOCO", "demo", "demo1234").ok)
        val (done, open) = measuredPile()
        assertEquals(WorkInfo.State.SUCCEEDED, runUpload().state)
        assertEquals("SYNCED", runBlocking { piles.getById(done.id)!!.syncState })
        // Picks the stub's single log line for this session and parses the JSON that follows the
        // measurement prefix.
        val sent = JSONObject(CloudStub.lines.single { it.contains(done.sessionId!!) }.substringAfter("measurement DEMOCO "))
        val project = runBlocking { repo.getProjectForToday() }!!.projectName
        assertEquals(listOf(done.sessionId, "7", project, "RIG-1"),
            listOf("sessionId", "pileNumber", "project", "rig").map(sent::getString))
        assertEquals(listOf(30.9, 6.2, 150.0), listOf("totalSetMm", "avgSetMm", "markerSizeMm").map(sent::getDouble))
        assertEquals(5, sent.getJSONArray("blows").length())
        // Pile 8 has no report yet and waits for a later run.
        assertEquals("PENDING_UPLOAD", runBlocking { piles.getById(open.id)!!.syncState })
    }

    @Test
    fun uploadRefusedByTheServerIsRetriedAndThePileStaysPending() {
        // PelvadorApplication's local demo token, which the server rejects.
        val (done, _) = measuredPile()
        // Counts logged measurement lines before the run, so an unchanged count afterwards shows
        // that the refused upload was not recorded as a measurement.
        val uploads = CloudStub.lines.count { it.startsWith("measurement ") }
        val info = runUpload()
        // One attempt followed by a return to ENQUEUED means the worker asked for a retry instead
        // of failing.
        assertEquals(WorkInfo.State.ENQUEUED to 1, info.state to info.runAttemptCount)
        assertEquals("PENDING_UPLOAD", runBlocking { piles.getById(done.id)!!.syncState })
        assertEquals(uploads, CloudStub.lines.count { it.startsWith("measurement ") })
    }

    @Test
    fun cloudPileListReplacesTheLocalPilesWithStatusesMapped() = runBlocking {
        val api = PelvadorCloudApi(prefs)
        // Refused without a real login: no piles.
        assertEquals(emptyList<Any>(), api.listPiles())
        assertTrue(api.login("DEMOCO", "demo", "demo1234").ok)
        val (done, _) = measuredPile()
        // After the replace only the four cloud piles remain. The local piles 7 and 8 are gone,
        // and sort order is renumbered from 0.
        repo.replacePilesFromCloud(done.projectId, api.listPiles())
        val now = piles.listByProject(done.projectId)
        assertEquals(listOf("demo-p101", "demo-p102", "demo-p103", "demo-p104"), now.map { it.id })
        assertEquals(listOf("101", "102", "103", "104"), now.map { it.pileNumber })
        assertEquals(listOf("PENDING", "PENDING", "IN_PROGRESS", "COMPLETED"), now.map { it.status })
        assertEquals(listOf("A구역 1열", "A구역 1열", "A구역 2열", "A구역 2열"), now.map { it.locationLabel })
        assertEquals(listOf(0, 1, 2, 3), now.map { it.sortOrder })
    }

    companion object {
        /**
         * One stub server is shared by every test in the class.
         */
        @BeforeClass @JvmStatic fun startStub() = CloudStub.start()
        @AfterClass @JvmStatic fun stopStub() = CloudStub.stop()
    }
}
