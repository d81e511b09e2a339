/*
 * Runs day-to-day pile-driving work on top of the Room DAOs for projects, piles and strike
 * records, and hands measurement sessions to the MeasurementRepository. A day's project is found
 * or created by the current date string. Piles are then added by number range or replaced
 * wholesale from cloud data. Each pile's status string moves from PENDING to IN_PROGRESS when a
 * session starts, and to COMPLETED or ANOMALY when it is marked. Starting a session stores the
 * session id on the pile, and persistStrike and undoLastStrike then write and remove strike rows
 * keyed by that pile and session.
 */
package com.pelvador.aruco.data.repository

import com.pelvador.aruco.data.local.room.PelvadorDatabase
import com.pelvador.aruco.data.local.room.PileDao
import com.pelvador.aruco.data.local.room.PileEntity
import com.pelvador.aruco.data.local.room.ProjectDao
import com.pelvador.aruco.data.local.room.ProjectEntity
import com.pelvador.aruco.data.local.room.StrikeRecordDao
import com.pelvador.aruco.data.local.room.StrikeRecordEntity
import com.pelvador.aruco.domain.model.BlowResult
import com.pelvador.aruco.domain.model.MeasurementParams
import com.pelvador.aruco.domain.model.MeasurementSession
import com.pelvador.aruco.domain.model.ProjectInfo
import com.pelvador.aruco.domain.repository.MeasurementRepository
import com.pelvador.aruco.engine.PdamSheetFiller
import com.pelvador.aruco.remote.CloudPile
import kotlinx.coroutines.flow.Flow
import java.time.LocalDate
import java.util.UUID

class PileWorkRepository(
    private val db: PelvadorDatabase,
    private val measurementRepository: MeasurementRepository
) {
    /**
     * The three DAOs are taken from db once at construction, and every query in this class goes
     * through them.
     */
    private val projectDao: ProjectDao = db.projectDao()
    private val pileDao: PileDao = db.pileDao()
    private val strikeDao: StrikeRecordDao = db.strikeRecordDao()

    fun observePiles(projectId: String): Flow<List<PileEntity>> = pileDao.observeByProject(projectId)

    suspend fun getProjectForToday(): ProjectEntity? {
        // LocalDate.toString gives the ISO yyyy-MM-dd form in the device's default zone, which
        // must match the scheduledDate that ensureTodayProject stores.
        val today = LocalDate.now().toString()
        return projectDao.latestProjectForDate(today)
    }

    suspend fun ensureTodayProject(seed: OfficeProjectSeed): ProjectEntity {
        val today = LocalDate.now().toString()
        // If a project already exists for today it is returned and the seed is ignored, so
        // repeated calls do not create a second project for the same day.
        projectDao.latestProjectForDate(today)?.let { return it }
        val p = ProjectEntity(
            id = UUID.randomUUID().toString(),
            projectName = seed.projectName,
            workArea = seed.workArea,
            scheduledDate = today,
            inspector = seed.inspector,
            operator = seed.operator,
            constructionLocation = seed.constructionLocation,
            constructionMethod = seed.constructionMethod,
            hammerType = seed.hammerType,
            hammerWeightTon = seed.hammerWeightTon,
            dropHeightM = seed.dropHeightM,
            defaultTargetLimitMm = seed.targetLimitMm,
            defaultPileSpecMm = seed.pileSpecMm
        )
        // The project is persisted before it is returned, so a later getProjectForToday finds it.
        projectDao.upsert(p)
        return p
    }

    suspend fun bulkCreatePiles(
        projectId: String,
        fromNumber: Int,
        toNumber: Int,
        pileType: String,
        pileLengthM: String,
        locationLabel: String
    ): Int {
        // An inverted range creates nothing and returns 0, and so does an unknown project id.
        if (fromNumber > toNumber) return 0
        val project = projectDao.getById(projectId) ?: return 0
        // New piles are appended after the ones already in the project
        val sortBase = pileDao.listByProject(projectId).size
        // Example: with 3 piles already stored, the range 10..12 creates pile numbers "10", "11"
        // and "12" with sortOrder 3, 4 and 5, each taking the project's default spec and target
        // limit.
        val items = (fromNumber..toNumber).mapIndexed { idx, n ->
            PileEntity(
                id = UUID.randomUUID().toString(),
                projectId = projectId,
                pileNumber = n.toString(),
                locationLabel = locationLabel,
                pileType = pileType,
                pileLengthM = pileLengthM,
                pileSpecMm = project.defaultPileSpecMm,
                targetLimitMm = project.defaultTargetLimitMm,
                sortOrder = sortBase + idx
            )
        }
        pileDao.upsertAll(items)
        return items.size
    }

    suspend fun replacePilesFromCloud(projectId: String, remote: List<CloudPile>) {
        val project = projectDao.getById(projectId) ?: return
        // An unknown project returns before anything is deleted; otherwise all of the project's
        // piles are removed first, so an empty remote list leaves the project with no piles.
        pileDao.deleteByProject(projectId)
        // The status is matched case-insensitively, and any value other than completed or
        // in_progress becomes PENDING; sortOrder follows the order of the remote list.
        val mapped = remote.mapIndexed { idx, r ->
            val status = when (r.status.lowercase()) {
                "completed" -> "COMPLETED"
                "in_progress" -> "IN_PROGRESS"
                else -> "PENDING"
            }
            // A blank remote id gets a fresh UUID. The pile type is fixed to "PHC", the length is
            // left empty, and spec and limit come from the project defaults.
            PileEntity(
                id = r.id.ifBlank { UUID.randomUUID().toString() },
                projectId = projectId,
                pileNumber = r.number,
                locationLabel = r.location,
                pileType = "PHC",
                pileLengthM = "",
                pileSpecMm = project.defaultPileSpecMm,
                targetLimitMm = project.defaultTargetLimitMm,
                status = status,
                sortOrder = idx
            )
        }
        if (mapped.isNotEmpty()) pileDao.upsertAll(mapped)
    }

    suspend fun searchPiles(projectId: String, query: String): List<PileEntity> {
        // After trimming, a blank query lists every pile of the project instead of searching.
        val q = query.trim()
        if (q.isBlank()) return pileDao.listByProject(projectId)
        return pileDao.search(projectId, q)
    }

    suspend fun startSessionForPile(
        pileId: String,
        markerSizeMm: Double,
        blowCount: Int = PdamSheetFiller.STANDARD_BLOW_COUNT
    ): MeasurementSession {
        // Throws IllegalStateException when the pile or its project cannot be found.
        val pile = pileDao.getById(pileId) ?: error("말뚝을 찾을 수 없습니다.")
        val project = projectDao.getById(pile.projectId) ?: error("프로젝트를 찾을 수 없습니다.")
        // Resume the pile's existing session if it is still stored
        pile.sessionId?.let { sid ->
            measurementRepository.getSession(sid)?.let { existing ->
                pileDao.update(pile.copy(status = "IN_PROGRESS", updatedAtMillis = System.currentTimeMillis()))
                // A resumed session keeps its stored parameters, so the markerSizeMm and blowCount
                // passed in are not applied to it.
                return existing
            }
        }
        // The pile's location label wins over the project's location unless it is blank. The blow
        // count is clamped, so 0 becomes 1 and 20 becomes 12.
        val session = MeasurementSession(
            id = UUID.randomUUID().toString(),
            projectInfo = ProjectInfo(
                projectName = project.projectName,
                workArea = project.workArea,
                inspector = project.inspector,
                operator = project.operator,
                constructionLocation = pile.locationLabel.ifBlank { project.constructionLocation }
            ),
            measurementParams = MeasurementParams(
                pileNumber = pile.pileNumber,
                pileType = pile.pileType,
                pileLengthM = pile.pileLengthM,
                hammerType = project.hammerType,
                hammerWeightTon = project.hammerWeightTon,
                dropHeightM = project.dropHeightM,
                targetLimitMm = pile.targetLimitMm.toString(),
                standardBlowCount = blowCount.coerceIn(1, 12).toString(),
                constructionDate = project.scheduledDate,
                constructionMethod = project.constructionMethod,
                pileSpecMm = pile.pileSpecMm.toString()
            ),
            pileId = pileId,
            markerSizeMm = markerSizeMm
        )
        // The session is saved before the pile is updated, so the pile's sessionId refers to a
        // session that has already been stored.
        measurementRepository.saveSession(session)
        pileDao.update(
            pile.copy(
                sessionId = session.id,
                status = "IN_PROGRESS",
                updatedAtMillis = System.currentTimeMillis()
            )
        )
        return session
    }

    suspend fun persistStrike(
        pileId: String,
        sessionId: String,
        blow: BlowResult,
        videoPath: String?,
        anomalyFlags: String?
    ) {
        // Every call inserts a new row with a random id, so a repeated blowIndex adds another row
        // rather than replacing the earlier one. Each row starts as PENDING_UPLOAD.
        strikeDao.upsert(
            StrikeRecordEntity(
                id = UUID.randomUUID().toString(),
                pileId = pileId,
                sessionId = sessionId,
                blowIndex = blow.blowIndex,
                netSetMm = blow.netSetMm,
                cumulativeSetMm = blow.cumulativeSetMm,
                reboundMm = blow.reboundMm,
                videoPath = videoPath,
                anomalyFlags = anomalyFlags,
                syncState = "PENDING_UPLOAD"
            )
        )
    }

    /**
     * Removes the newest strike record of this pile's session. Records the pile kept from another
     * session stay.
     */
    suspend fun undoLastStrike(pileId: String, sessionId: String) {
        strikeDao.deleteLastForSession(pileId, sessionId)
    }

    suspend fun markPileCompleted(pileId: String) {
        val p = pileDao.getById(pileId) ?: return
        // An unknown pile is ignored. Otherwise only the status, the timestamp and the sync state
        // change, which queues the pile for upload.
        pileDao.update(p.copy(status = "COMPLETED", updatedAtMillis = System.currentTimeMillis(), syncState = "PENDING_UPLOAD"))
    }

    suspend fun markPileAnomaly(pileId: String, note: String) {
        // An unknown pile is ignored, and the note is stored alongside the ANOMALY status.
        val p = pileDao.getById(pileId) ?: return
        pileDao.update(
            p.copy(
                status = "ANOMALY",
                anomalyNote = note,
                updatedAtMillis = System.currentTimeMillis(),
                syncState = "PENDING_UPLOAD"
            )
        )
    }

    /**
     * A PENDING pile is preferred. If none is left, an IN_PROGRESS pile is returned, and null when
     * neither exists.
     */
    suspend fun nextPendingPile(projectId: String): PileEntity? =
        pileDao.firstWithStatus(projectId, "PENDING") ?: pileDao.firstWithStatus(projectId, "IN_PROGRESS")
}
