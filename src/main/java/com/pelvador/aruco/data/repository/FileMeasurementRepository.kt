/*
 * Stores measurement sessions and reports as JSON files under the app's private files directory,
 * one file per session id in separate folders, plus a history index that summarizes each saved
 * report. Every public operation runs its file work on the IO dispatcher. Saving a report also
 * rewrites its history entry, and updateReport reads the report and its simulation flag, applies
 * the transform, then saves through that same path.
 */
package com.pelvador.aruco.data.repository

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelvador.aruco.data.local.HistoryEntryDto
import com.pelvador.aruco.data.local.PdmReportDto
import com.pelvador.aruco.data.local.toDomain
import com.pelvador.aruco.data.local.toDto
import com.pelvador.aruco.domain.model.MeasurementSession
import com.pelvador.aruco.domain.model.PdmReport
import com.pelvador.aruco.domain.repository.MeasurementRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileMeasurementRepository(
    context: Context,
    private val gson: Gson = Gson(),
) : MeasurementRepository {

    /**
     * The folders are created when the repository is built, so the later reads and writes can
     * assume they exist.
     */
    private val rootDir = File(context.filesDir, "pdm_data").apply { mkdirs() }
    private val sessionsDir = File(rootDir, "sessions").apply { mkdirs() }
    private val reportsDir = File(rootDir, "reports").apply { mkdirs() }
    /**
     * The index holds a JSON array of HistoryEntryDto and is always read and rewritten whole.
     */
    private val historyFile = File(rootDir, "history_index.json")

    override suspend fun saveSession(session: MeasurementSession) = withContext(Dispatchers.IO) {
        File(sessionsDir, "${session.id}.json").writeText(gson.toJson(session))
    }

    override suspend fun getSession(sessionId: String): MeasurementSession? = withContext(Dispatchers.IO) {
        val file = File(sessionsDir, "$sessionId.json")
        if (!file.exists()) return@withContext null
        gson.fromJson(file.readText(), MeasurementSession::class.java)
    }

    /**
     * This overload records the report as a non-simulation run.
     */
    override suspend fun saveReport(report: PdmReport, sessionId: String) {
        saveReport(report, sessionId, isSimulation = false)
    }

    override suspend fun saveReport(report: PdmReport, sessionId: String, isSimulation: Boolean) = withContext(Dispatchers.IO) {
        val dto = report.toDto(isSimulation)
        File(reportsDir, "$sessionId.json").writeText(gson.toJson(dto))
        upsertHistory(sessionId, dto)
    }

    override suspend fun getReport(sessionId: String): PdmReport? = withContext(Dispatchers.IO) {
        val file = File(reportsDir, "$sessionId.json")
        if (!file.exists()) return@withContext null
        gson.fromJson(file.readText(), PdmReportDto::class.java).toDomain()
    }

    /**
     * Returns false when no report file exists for the id, the same answer as for a stored real
     * run.
     */
    suspend fun isSimulationReport(sessionId: String): Boolean = withContext(Dispatchers.IO) {
        val file = File(reportsDir, "$sessionId.json")
        if (!file.exists()) return@withContext false
        gson.fromJson(file.readText(), PdmReportDto::class.java).isSimulation
    }

    /**
     * If no report exists, the transform is never called and nothing is written. The simulation
     * flag is read again so that it carries over into the rewritten report.
     */
    override suspend fun updateReport(sessionId: String, transform: (PdmReport) -> PdmReport) = withContext(Dispatchers.IO) {
        val existing = getReport(sessionId) ?: return@withContext
        val isSim = isSimulationReport(sessionId)
        saveReport(transform(existing), sessionId, isSim)
    }

    /**
     * Missing files are ignored, and the history file is rewritten without this session's entries
     * even when none matched.
     */
    override suspend fun deleteMeasurement(sessionId: String) = withContext(Dispatchers.IO) {
        File(sessionsDir, "$sessionId.json").delete()
        File(reportsDir, "$sessionId.json").delete()

        if (historyFile.exists()) {
            val type = object : TypeToken<List<HistoryEntryDto>>() {}.type
            // The fallback to an empty list covers a history file whose JSON parses to null.
            val list: List<HistoryEntryDto> = gson.fromJson(historyFile.readText(), type) ?: emptyList()
            historyFile.writeText(gson.toJson(list.filter { it.sessionId != sessionId }))
        }
    }

    suspend fun listHistory(): List<HistoryEntryDto> = withContext(Dispatchers.IO) {
        if (!historyFile.exists()) return@withContext emptyList()
        val type = object : TypeToken<List<HistoryEntryDto>>() {}.type
        val list: List<HistoryEntryDto> = gson.fromJson(historyFile.readText(), type) ?: emptyList()
        // Newest saves come first.
        list.sortedByDescending { it.savedAtMillis }
    }

    private fun upsertHistory(sessionId: String, dto: PdmReportDto) {
        val current = if (historyFile.exists()) {
            val type = object : TypeToken<List<HistoryEntryDto>>() {}.type
            gson.fromJson<List<HistoryEntryDto>>(historyFile.readText(), type) ?: emptyList()
        } else emptyList()

        // The timestamp is taken at each save, so an updated report moves to the top of the
        // history.
        val entry = HistoryEntryDto(
            sessionId = sessionId,
            savedAtMillis = System.currentTimeMillis(),
            projectName = dto.projectInfo.projectName,
            pileNumber = dto.measurementParams.pileNumber,
            finalSetMm = dto.finalSetMm,
            blowCount = dto.blowCount,
            isSimulation = dto.isSimulation,
        )
        // Replace any earlier entry for this session and keep the newest first.
        val next = (current.filter { it.sessionId != sessionId } + entry)
            .sortedByDescending { it.savedAtMillis }
        // For example, with an index of [A at 100, B at 50], saving B at 200 writes [B at 200, A
        // at 100].
        historyFile.writeText(gson.toJson(next))
    }
}
