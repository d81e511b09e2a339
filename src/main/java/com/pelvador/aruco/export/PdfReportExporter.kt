/*
 * Draws one report onto a single PDF page in the app cache and shares it through the FileProvider
 * chooser. export writes text top to bottom by advancing a y coordinate after each line. It then
 * finishes the page, writes the file and closes the document. sharePdf takes the file that export
 * returns.
 */
package com.pelvador.aruco.export

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import com.pelvador.aruco.domain.model.PdmReport
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class PdfReportExporter(private val context: Context) {

    companion object {
        /**
         * Builds a one-line title from pile number, test date and time. export does not call it.
         */
        fun formatReportTitle(report: PdmReport): String {
            return "PDM ${report.measurementParams.pileNumber} @ ${report.testDate} ${report.testTime}"
        }
    }

    @Throws(IOException::class)
    fun export(report: PdmReport, sessionId: String): File {
        val pdf = PdfDocument()
        val paint = Paint().apply { textSize = 10f }
        val titlePaint = Paint().apply {
            textSize = 14f
            isFakeBoldText = true
        }

        // 595 by 842 points is A4 at 72 points per inch. This is page number 1.
        val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create()
        val page = pdf.startPage(pageInfo)
        val canvas = page.canvas

        // y is the baseline of the next line. Each step adds that line's spacing of 14 to 20
        // points.
        var y = 40f
        canvas.drawText("PILE DRIVING MONITOR - PDM REPORT", 40f, y, titlePaint); y += 16
        canvas.drawText("Northwind PDAM", 40f, y, paint); y += 20
        canvas.drawText("Test Date: ${report.testDate}", 40f, y, paint); y += 16
        canvas.drawText("Project: ${report.projectInfo.projectName}", 40f, y, paint); y += 14
        canvas.drawText("Area: ${report.projectInfo.workArea}  Pile: ${report.measurementParams.pileNumber}", 40f, y, paint); y += 14
        canvas.drawText("Final Set: ${"%.1f".format(report.finalSetMm)} mm  Avg: ${"%.1f".format(report.avgSetMm)} mm", 40f, y, paint); y += 14
        canvas.drawText(
            "Location: ${if (report.gpsLatitude != null && report.gpsLongitude != null) "${report.gpsLatitude}, ${report.gpsLongitude}" else "-"}",
            40f, y, paint
        ); y += 20

        // Every blow gets a 14-point row on this one page. A null rebound prints as a dash.
        for (blow in report.blows) {
            canvas.drawText(
                "#${blow.blowIndex}  Net ${"%.1f".format(blow.netSetMm)} mm  Cum ${"%.1f".format(blow.cumulativeSetMm)} mm  Reb ${blow.reboundMm?.let { "%.1f".format(it) } ?: "-"} mm",
                40f, y, paint
            )
            y += 14
        }

        // The memo sits 10 points below the row after the last blow.
        if (report.memo.isNotBlank()) {
            y += 10
            canvas.drawText("Memo: ${report.memo}", 40f, y, paint)
        }
        if (report.cameraDistanceM != null) {
            // Drawn at y + 14 without moving y. With a memo, it lands 14 points under the memo
            // line.
            canvas.drawText("Camera distance: ${"%.2f".format(report.cameraDistanceM)} m", 40f, y + 14, paint)
        }

        // The page has to be finished before writeTo, and its canvas is not drawn on afterwards.
        pdf.finishPage(page)

        val dir = File(context.cacheDir, "reports").apply { mkdirs() }
        // Only the first eight characters of sessionId name the file, so a later export with the
        // same prefix replaces it.
        val file = File(dir, "pdm_${sessionId.take(8)}.pdf")
        try {
            FileOutputStream(file).use { pdf.writeTo(it) }
        } finally {
            // A failed write still frees the document's native pages.
            pdf.close()
        }
        return file
    }

    fun sharePdf(file: File) {
        // The authority is the package name plus ".fileprovider". A file outside that provider's
        // paths makes getUriForFile throw.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The context is the application, not an activity, so the chooser needs a task of its own.
        context.startActivity(Intent.createChooser(intent, "PDM 리포트 공유").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
