/*
 * Writes one report as a two-line CSV, a header and one data row, into the app cache, then shares
 * it through a chooser via the FileProvider. share takes the file that exportRow returns.
 */
package com.pelvador.aruco.export

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.pelvador.aruco.domain.model.PdmReport
import java.io.File
import java.io.IOException

class HoamLabxCsvExporter(private val context: Context) {

    @Throws(IOException::class)
    fun exportRow(report: PdmReport, sessionId: String): File {
        // Keyed by blow index, so if an index repeats, the last blow with it wins.
        val blowMap = report.blows.associateBy { it.blowIndex }
        // There are always five cells. For example, blows indexed 1 and 3 give "x.x", "", "y.y",
        // "", "". Blows indexed above 5 are not written.
        val blowCols = (1..5).map { n -> blowMap[n]?.let { "%.1f".format(it.netSetMm) } ?: "" }
        // When there are no blows, finalSetMm is used instead.
        val lastCum = report.blows.lastOrNull()?.cumulativeSetMm ?: report.finalSetMm
        val avgSet = if (report.blows.isNotEmpty()) report.avgSetMm else 0.0

        val header = listOf(
            "시공일자", "시공구역", "말뚝종류", "시공공법", "시공위치", "말뚝번호",
            "파일규격(D)", "말뚝길이(m)", "해머종류", "해머중량(Ton)", "낙하높이(m)",
            "관리기준(mm)",
            "1회", "2회", "3회", "4회", "5회",
            "평균관입", "총관입량", "최종관입", "GPS", "메모"
        )

        // A blank construction date falls back to the test date.
        val constructionDate = report.measurementParams.constructionDate.takeIf { it.isNotBlank() }
            ?: report.testDate.toString()

        // Cells follow the header order one to one. Commas in the memo become spaces before
        // escaping.
        val row = listOf(
            constructionDate,
            report.projectInfo.workArea,
            report.measurementParams.pileType,
            report.measurementParams.constructionMethod,
            report.projectInfo.constructionLocation,
            report.measurementParams.pileNumber,
            report.measurementParams.pileSpecMm,
            report.measurementParams.pileLengthM,
            report.measurementParams.hammerType,
            report.measurementParams.hammerWeightTon,
            report.measurementParams.dropHeightM,
            "%.0f".format(report.standardSetMm),
            blowCols[0], blowCols[1], blowCols[2], blowCols[3], blowCols[4],
            "%.1f".format(avgSet),
            "%.1f".format(lastCum),
            "%.1f".format(report.finalSetMm),
            if (report.gpsLatitude != null && report.gpsLongitude != null) {
                "${report.gpsLatitude},${report.gpsLongitude}"
            } else "",
            report.memo.replace(",", " ")
        )

        val dir = File(context.cacheDir, "reports").apply { mkdirs() }
        // Only the first eight characters of sessionId name the file, so a later export with the
        // same prefix replaces it.
        val file = File(dir, "northwind_pdm_${sessionId.take(8)}.csv")
        file.outputStream().use { out ->
            out.write(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())) // BOM
            // toByteArray encodes as UTF-8, matching the mark written above, so the Korean headers
            // keep their encoding.
            out.write(header.joinToString(",") { escape(it) }.plus("\n").toByteArray())
            out.write(row.joinToString(",") { escape(it) }.plus("\n").toByteArray())
        }
        return file
    }

    fun share(file: File) {
        // getUriForFile throws if the file is not under a path that this provider exposes.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The context is the application, not an activity, so the chooser needs a task of its own.
        context.startActivity(Intent.createChooser(intent, "노스윈드 PDAM CSV 공유").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Quotes a cell holding a comma, quote or newline and doubles inner quotes. For example, a"b
     * becomes "a""b".
     */
    private fun escape(value: String): String {
        return if (value.any { it == ',' || it == '"' || it == '\n' }) {
            "\"${value.replace("\"", "\"\"")}\""
        } else value
    }
}
