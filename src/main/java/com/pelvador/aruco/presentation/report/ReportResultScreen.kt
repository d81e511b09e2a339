/*
 * Shows a finished pile-driving measurement report, driven by the `ReportViewModel` UI state
 * collected as Compose state. `ReportResultScreen` picks one body for the current state: a
 * spinner, an error text, or the report itself. The report body (`ReportContent`) lays out a
 * header card, a two-sided label/value table, the blow table, a chart and the memo, and wires its
 * buttons to the view model's PDF, CSV and memo-editor actions. The memo dialog appears on top of
 * the report only while the state says so, and it reports edits back through `updateMemo` or
 * `dismissMemoEditor`. `FieldMmResult` is a separate compact layout of the per-blow sets with a
 * single back button.
 */
package com.pelvador.aruco.presentation.report

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvador.aruco.domain.model.PdmReport
import com.pelvador.aruco.presentation.components.PrimaryActionButton
import com.pelvador.aruco.presentation.components.SecondaryActionButton
import com.pelvador.aruco.presentation.theme.SppaBackground
import com.pelvador.aruco.presentation.theme.SppaReportToolbar
import com.pelvador.aruco.presentation.theme.SppaTableBorder
import java.time.format.DateTimeFormatter
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportResultScreen(
    viewModel: ReportViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each new state emitted by the view model recomposes the whole scaffold body below.
    val uiState by viewModel.uiState.collectAsState()

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SppaReportToolbar),
            )
        },
        containerColor = SppaBackground,
    ) { padding ->
        when {
            // The branches are checked in order, so loading wins over an error, and an error wins
            // over a report. If `isLoading` is true and a report is already present, only the
            // spinner shows. If none of the three cases hold, the body stays empty.
            uiState.isLoading -> {
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            uiState.errorMessage != null -> {
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    // `uiState` is a delegated local, so Kotlin can't smart-cast its properties
                    // after the null check. The fallback only satisfies the type.
                    Text(uiState.errorMessage ?: "")
                }
            }
            uiState.report != null -> {
                // The `!!` is needed for the same reason: there is no smart cast through the
                // delegated `uiState`.
                val report = uiState.report!!
                ReportContent(
                    report = report,
                    isSimulation = uiState.isSimulation,
                    onSharePdf = viewModel::exportAndSharePdf,
                    onExportCsv = viewModel::exportAndShareCsv,
                    onEditMemo = viewModel::showMemoEditor,
                    modifier = Modifier.padding(padding),
                )
                // The dialog is composed after `ReportContent`, so it sits over the report. It
                // exists only in this branch, so it never shows over the spinner or the error.
                if (uiState.showMemoDialog) {
                    MemoDialog(
                        memo = report.memo,
                        onSave = viewModel::updateMemo,
                        onDismiss = viewModel::dismissMemoEditor,
                    )
                }
            }
        }
    }
}

@Composable
private fun FieldMmResult(
    report: PdmReport,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "말뚝 #${report.measurementParams.pileNumber}",
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "평균 ${"%.1f".format(report.avgSetMm)} mm  ·  총 ${"%.1f".format(report.finalSetMm)} mm",
            modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
            fontSize = 16.sp,
        )
        // Rows are sorted by `blowIndex` before display, so they appear in ascending order
        // whatever order the list is stored in.
        report.blows.sortedBy { it.blowIndex }.forEach { row ->
            Text(
                text = "${row.blowIndex}타  ${"%.1f".format(row.netSetMm)} mm",
                modifier = Modifier.padding(vertical = 4.dp),
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // This is the only action here; tapping it just invokes the caller's `onBack`.
        PrimaryActionButton(
            text = "현장으로",
            onClick = onBack,
            modifier = Modifier.padding(top = 24.dp),
        )
    }
}

@Composable
private fun ReportContent(
    report: PdmReport,
    isSimulation: Boolean,
    onSharePdf: () -> Unit,
    onExportCsv: () -> Unit,
    onEditMemo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both formatters are rebuilt on every recomposition. The time pattern is 12-hour with an
    // AM/PM marker in US locale, so 14:05:09 prints as "2:05:09 PM".
    val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    val timeFormatter = DateTimeFormatter.ofPattern("h:mm:ss a", Locale.US)
    // Both coordinates must be present. If only one of them is non-null, the location still reads
    // "-".
    val gpsText = if (report.gpsLatitude != null && report.gpsLongitude != null) {
        "${report.gpsLatitude}, ${report.gpsLongitude}"
    } else {
        "-"
    }

    // `verticalScroll` comes before `padding`, so the 12dp inset scrolls along with the content
    // instead of staying fixed at the edges.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .border(1.dp, SppaTableBorder)
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // `weight(1f)` gives the title block all the width the right-hand date column
                // doesn't take, and that column wraps its content.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("PILE DRIVING MONITOR", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    Text(
                        text = if (isSimulation) "PDM REPORT (SIMULATION)" else "PDM REPORT",
                        color = if (isSimulation) Color(0xFF1565C0) else Color.Unspecified,
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp,
                    )
                    Text("가온테크 PDAM", color = Color(0xFF616161), fontSize = 10.sp)
                }
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End,
                ) {
                    // A blank construction date falls back to the formatted test date, so this
                    // line never shows an empty value.
                    val constructionDate = report.measurementParams.constructionDate.ifBlank {
                        report.testDate.format(dateFormatter)
                    }
                    Text("시공일자: $constructionDate", fontSize = 11.sp)
                    Text("Test Date: ${report.testDate.format(dateFormatter)}", fontSize = 11.sp)
                    Text("Test Time: ${report.testTime.format(timeFormatter)}", fontSize = 11.sp)
                }
            }
        }

        Spacer(Modifier.height(8.dp))

        // The left side has 8 label/value pairs and the right side has 10. In the table, rows 9
        // and 10 therefore get an empty left cell.
        val infoRows = listOf(
            "Project Name" to report.projectInfo.projectName,
            "Project Area" to report.projectInfo.workArea,
            "Site Location" to report.projectInfo.constructionLocation,
            "Pile Number" to report.measurementParams.pileNumber,
            "Pile Type" to report.measurementParams.pileType,
            "Pile Spec(mm)" to report.measurementParams.pileSpecMm,
            "Pile Length(m)" to report.measurementParams.pileLengthM,
            "Method" to report.measurementParams.constructionMethod,
        )
        // Numbers are pre-formatted here: the sets use one decimal place and the standard set
        // none. For example, a standard set of 12.4 shows as "12".
        val summaryRows = listOf(
            "Supervisor" to report.projectInfo.inspector,
            "Superintendent" to report.projectInfo.operator,
            "Hammer Type" to report.hammerType,
            "Hammer Weight(ton)" to report.measurementParams.hammerWeightTon,
            "Drop Height(m)" to report.measurementParams.dropHeightM,
            "Blow Count" to report.blowCount.toString(),
            "Final Set(mm)" to "%.1f".format(report.finalSetMm),
            "Avg. Set(mm)" to "%.1f".format(report.avgSetMm),
            "Location" to gpsText,
            "Standard Set(mm)" to "%.0f".format(report.standardSetMm),
        )
        ReportTable(leftItems = infoRows, rightItems = summaryRows)

        Spacer(Modifier.height(12.dp))
        // The standard set is passed in as `limit`, so the blow table can be judged against the
        // same value shown in the summary.
        BlowFiveTable(blows = report.blows, limit = report.standardSetMm)

        Spacer(Modifier.height(12.dp))
        PenetrationChart(blows = report.blows)

        // The memo line is skipped when the memo is empty or contains only whitespace.
        if (report.memo.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text("Memo: ${report.memo}", fontSize = 11.sp)
        }
        // This line appears only when a camera distance was recorded, rounded to two decimals;
        // 3.456 prints as "3.46".
        report.cameraDistanceM?.let { dist ->
            Text("Camera distance: ${"%.2f".format(dist)} m", fontSize = 11.sp)
        }

        Text(
            text = "잔류는 0.1mm. 잠잠한 구간 평균의 차이다.",
            modifier = Modifier.padding(top = 6.dp),
            color = Color.Gray,
            fontSize = 10.sp,
        )

        // The three buttons only forward taps. Exporting, sharing and opening the memo editor all
        // happen in the view model callbacks passed in from `ReportResultScreen`.
        PrimaryActionButton(
            text = "PDF로 공유 (원청 제출)",
            onClick = onSharePdf,
            modifier = Modifier.padding(top = 12.dp),
        )
        SecondaryActionButton(
            text = "가온테크 PDAM CSV (엑셀 연동)",
            onClick = onExportCsv,
            modifier = Modifier.padding(top = 8.dp),
        )
        SecondaryActionButton(
            text = "메모 편집",
            onClick = onEditMemo,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

/**
 * The draft starts from the stored memo; only 저장 hands it on, 취소 and tapping outside drop it.
 */
@Composable
private fun MemoDialog(
    memo: String,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // `remember` has no key, so the draft keeps its first value for as long as the dialog stays
    // composed. It reloads from `memo` only after the dialog leaves and re-enters composition.
    var draft by remember { mutableStateOf(memo) }
    // Saving does not dismiss the dialog by itself. It stays up until the caller's
    // `showMemoDialog` turns false.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(draft) }) { Text("저장") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("취소") } },
        title = { Text("메모") },
        text = { OutlinedTextField(draft, { draft = it }, modifier = Modifier.fillMaxWidth()) },
    )
}

@Composable
private fun ReportTable(
    leftItems: List<Pair<String, String>>,
    rightItems: List<Pair<String, String>>,
) {
    Column(modifier = Modifier.fillMaxWidth().border(1.dp, SppaTableBorder)) {
        // The table has as many rows as the longer list. `getOrNull` below fills the shorter side
        // with empty label and value cells instead of throwing.
        val maxRows = maxOf(leftItems.size, rightItems.size)
        repeat(maxRows) { idx ->
            Row(
                modifier = Modifier.fillMaxWidth().border(0.5.dp, SppaTableBorder),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                val l = leftItems.getOrNull(idx)
                ReportCell(l?.first.orEmpty(), l?.second.orEmpty(), modifier = Modifier.weight(1f))
                // The divider has no content, so its width comes from the padding alone: 0.5dp on
                // each side makes a 1dp line. The background is applied before the padding, so it
                // fills that width, and the height is fixed at 36dp whatever the cell height is.
                Box(Modifier.height(36.dp).background(SppaTableBorder).padding(horizontal = 0.5.dp))
                val r = rightItems.getOrNull(idx)
                // Both cells take `weight(1f)`, so the two halves split whatever width the divider
                // leaves.
                ReportCell(r?.first.orEmpty(), r?.second.orEmpty(), modifier = Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun ReportCell(label: String, value: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.background(Color.White).padding(horizontal = 6.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes 55% of the cell and the value 45%. The value is right-aligned so the
        // numbers line up at the cell's right edge.
        Text(label, modifier = Modifier.weight(0.55f), fontSize = 10.sp, fontWeight = FontWeight.Medium)
        Text(value, modifier = Modifier.weight(0.45f), fontSize = 10.sp, textAlign = TextAlign.End)
    }
}
