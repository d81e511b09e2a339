/*
 * Drives the pile work flow through the repository. Today's project is made once, piles are
 * created by number range and found by number or area, and a cloud list replaces the queue with
 * its statuses normalized. Sessions start and resume per pile, strikes are stored and undone per
 * session, completion moves the queue on, and the pile flow emits again after each change.
 */
package com.pelvador.aruco.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvador.aruco.data.local.room.PileEntity
import com.pelvador.aruco.data.repository.OfficeProjectSeed
import com.pelvador.aruco.di.AppContainer
import com.pelvador.aruco.domain.model.BlowResult
import com.pelvador.aruco.remote.CloudPile
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The repository the app built at start (PelvadorApplication -> AppContainer.init) over the real
 * Room database. PelvadorDatabase keeps one instance per process, so rows may outlive a test
 * method; each method works on piles it created itself.
 */
@RunWith(AndroidJUnit4::class)
class PileWorkRepositoryTest {
    /**
     * A getter, so each use reads AppContainer's current repository rather than one captured when
     * the test object was built.
     */
    private val repo get() = AppContainer.pileWorkRepository

    /**
     * Its last two values come back on the created piles as targetLimitMm and pileSpecMm.
     */
    private fun seed(name: String) =
        OfficeProjectSeed(name, "1공구", "검측자", "기사", "현장A", "항타", "유압", "7", "1.0", 25.0, 500)

    /**
     * Puts pile number, queue position and status in one string, so a whole list compares in one
     * assertion.
     */
    private fun PileEntity.brief() = "$pileNumber/$sortOrder/$status"

    @Test
    fun todayProjectIsCreatedOnceAndPilesAreNumberedAndSearched() = runBlocking {
        val p = repo.ensureTodayProject(seed("첫 현장"))
        assertEquals(LocalDate.now().toString(), p.scheduledDate)
        // A second seed on the same day is ignored.
        assertEquals(p, repo.ensureTodayProject(seed("다른 현장")))
        assertEquals(p, repo.getProjectForToday())

        // Piles already in the project are counted so that only the ones made here are checked.
        // Their sortOrder continues from this count.
        val base = repo.searchPiles(p.id, "").size
        // Ranges are inclusive: 10 to 12 makes 3 piles, while a reversed range or an unknown
        // project makes none.
        assertEquals(3, repo.bulkCreatePiles(p.id, 10, 12, "PHC", "12", "A동"))
        assertEquals(2, repo.bulkCreatePiles(p.id, 20, 21, "PHC", "12", "B동"))
        assertEquals(0, repo.bulkCreatePiles(p.id, 5, 4, "PHC", "12", "A동"))
        assertEquals(0, repo.bulkCreatePiles("없는 프로젝트", 1, 3, "PHC", "12", "A동"))

        val all = repo.searchPiles(p.id, "  ").drop(base)
        assertEquals(
            listOf("10", "11", "12", "20", "21").mapIndexed { i, n -> "$n/${base + i}/PENDING" },
            all.map { it.brief() }
        )
        assertEquals(25.0 to 500, all[0].targetLimitMm to all[0].pileSpecMm)
        // The query is trimmed and also matches the work area.
        assertEquals(listOf("20", "21"), repo.searchPiles(p.id, " B동 ").map { it.pileNumber })
        assertEquals(listOf("11"), repo.searchPiles(p.id, "11").map { it.pileNumber })
        // Text with quotes and SQL words matches no pile.
        assertEquals(emptyList<PileEntity>(), repo.searchPiles(p.id, "%' OR '1'='1"))
    }

    @Test
    fun cloudQueueSessionsStrikesAndCompletion() = runBlocking {
        val p = repo.ensureTodayProject(seed("현장"))
        // Statuses match regardless of case, and an unknown one such as anomaly becomes PENDING.
        // Queue order follows the list, and a pile with an empty cloud id gets a non-empty id of
        // its own.
        repo.replacePilesFromCloud(
            p.id,
            listOf(
                CloudPile("c-1", "C1", "In_Progress", "북측"),
                CloudPile("c-2", "C2", "pending", "남측"),
                CloudPile("c-3", "C3", "COMPLETED", "남측"),
                CloudPile("", "C4", "anomaly", "")
            )
        )
        val piles = repo.searchPiles(p.id, "")
        assertEquals(listOf("C1/0/IN_PROGRESS", "C2/1/PENDING", "C3/2/COMPLETED", "C4/3/PENDING"), piles.map { it.brief() })
        assertEquals(listOf("c-1", "c-2", "c-3"), piles.take(3).map { it.id })
        assertNotEquals("", piles[3].id)

        // PENDING wins even though the IN_PROGRESS pile comes first in the queue.
        assertEquals("C2", repo.nextPendingPile(p.id)?.pileNumber)

        // Params come from the pile and its cloud area. blowCount 20 shows up as standardBlowCount
        // "12", and the pile turns IN_PROGRESS with this session's id.
        val s = repo.startSessionForPile("c-2", markerSizeMm = 120.0, blowCount = 20)
        assertEquals("c-2", s.pileId)
        assertEquals(listOf("C2", "12", "남측"), listOf(s.measurementParams.pileNumber, s.measurementParams.standardBlowCount, s.projectInfo.constructionLocation))
        val started = repo.searchPiles(p.id, "C2").single()
        assertEquals(s.id to "IN_PROGRESS", started.sessionId to started.status)
        // Starting the pile again resumes the stored session with its own params.
        val resumed = repo.startSessionForPile("c-2", markerSizeMm = 80.0, blowCount = 3)
        assertEquals(s.id to 120.0, resumed.id to resumed.markerSizeMm)

        val strikes = AppContainer.database.strikeRecordDao()
        // Strikes from another session share the pile's list, which is ordered by blowIndex across
        // sessions.
        repo.persistStrike("c-2", "older-session", BlowResult(9, 4.0, 40.0), null, null)
        for (i in 1..3) repo.persistStrike("c-2", s.id, BlowResult(i, 2.0, 2.0 * i, 0.5), "v$i.mp4", if (i == 2) "BLUR" else null)
        val stored = strikes.listForPile("c-2")
        assertEquals(listOf(1, 2, 3, 9), stored.map { it.blowIndex })
        // The second strike keeps its video path and anomaly flag, and waits as PENDING_UPLOAD.
        assertEquals(listOf("v2.mp4", "BLUR", "PENDING_UPLOAD"), stored[1].let { listOf(it.videoPath, it.anomalyFlags, it.syncState) })
        assertEquals(listOf(0.5, null), listOf(stored[0].reboundMm, stored[3].reboundMm))
        // Undo takes the session's last blow, not the other session's higher index.
        repo.undoLastStrike("c-2", s.id)
        assertEquals(listOf(1, 2, 9), strikes.listForPile("c-2").map { it.blowIndex })

        repo.markPileCompleted("c-2")
        // An unknown pile id is ignored without an error.
        repo.markPileCompleted("없는 말뚝")
        assertEquals("C2/1/COMPLETED", repo.searchPiles(p.id, "C2").single().brief())
        // C4 came in as anomaly, which became PENDING, so it is next once C2 is done.
        assertEquals("C4", repo.nextPendingPile(p.id)?.pileNumber)
        repo.markPileCompleted(piles[3].id)
        // With no PENDING pile left, the IN_PROGRESS one is offered.
        assertEquals("C1", repo.nextPendingPile(p.id)?.pileNumber)
        repo.markPileCompleted("c-1")
        assertNull(repo.nextPendingPile(p.id))

        repo.replacePilesFromCloud(p.id, emptyList())
        assertEquals(emptyList<PileEntity>(), repo.searchPiles(p.id, ""))
    }

    @Test
    fun observePilesEmitsAgainAfterAChange() = runBlocking {
        val p = repo.ensureTodayProject(seed("현장"))
        // Unlimited, so the collector never waits on send while the test is not receiving.
        val seen = Channel<List<PileEntity>>(Channel.UNLIMITED)
        // Collected on the IO dispatcher, apart from runBlocking's own thread.
        val job = launch(Dispatchers.IO) { repo.observePiles(p.id).collect { seen.send(it) } }
        val before = withTimeout(5_000) { seen.receive() }
        repo.bulkCreatePiles(p.id, 700, 700, "PHC", "12", "관측")
        var after = withTimeout(5_000) { seen.receive() }
        assertEquals(before.size + 1, after.size)
        val pile = after.last()
        assertEquals("700/PENDING", "${pile.pileNumber}/${pile.status}")
        repo.markPileCompleted(pile.id)
        after = withTimeout(5_000) { seen.receive() }
        assertEquals("COMPLETED", after.single { it.id == pile.id }.status)
        // collect never ends on its own, and runBlocking waits for its children, so without this
        // the test would not return.
        job.cancel()
    }
}
