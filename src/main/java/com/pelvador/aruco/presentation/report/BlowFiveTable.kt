/*
 * Renders a bordered, full-width table of five pile-driving blows for a report screen.
 * BlowFiveTable keys the incoming blows by blowIndex into fixed slots 1 to 5, then derives an
 * overall badge for the title row. It draws one BlowTableRow per slot. Each row repeats the
 * per-blow comparison against the same limit, so the badge and the row verdicts agree. Header and
 * data cells use the same column weights so the columns line up.
 */
package com.pelvador.aruco.presentation.report

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvador.aruco.domain.model.BlowResult
import com.pelvador.aruco.presentation.theme.SppaChartGreen
import com.pelvador.aruco.presentation.theme.SppaPrimary
import com.pelvador.aruco.presentation.theme.SppaTableBorder

/**
 * Sets the number of slots. A blow whose blowIndex falls outside 1 to this value is never shown or
 * counted.
 */
const val HOAM_STANDARD_BLOW_COUNT = 5

/**
 * 항타 5회 관입량 표. 전체 너비.
 */
@Composable
fun BlowFiveTable(
    blows: List<BlowResult>,
    limit: Double,
    modifier: Modifier = Modifier,
) {
    // associateBy keeps the last blow for a duplicate blowIndex. For example, indices 1, 2 and 4
    // give rows [b1, b2, null, b4, null] and completed = 3.
    val byIndex = blows.associateBy { it.blowIndex }
    val rows = (1..HOAM_STANDARD_BLOW_COUNT).map { i -> byIndex[i] }
    val completed = rows.count { it != null }
    // all() on an empty list is true, so with no measured blows this flag is true.
    val allWithinLimit = rows.filterNotNull().all { r -> r.netSetMm <= limit }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, SppaTableBorder)
            .background(Color.White),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(SppaPrimary.copy(alpha = 0.08f))
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "항타 5회 관입량 (원청·가온테크 PDAM)",
                modifier = Modifier.weight(1f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            // completed == 0 is tested first so that the flag's empty-list true value does not
            // show the within-limit label when nothing was measured.
            val (label, color) = when {
                completed == 0 -> "미측정" to Color(0xFFC62828)
                allWithinLimit -> "관리치 이내" to SppaChartGreen
                else -> "관리치 초과" to Color(0xFFC62828)
            }
            Text(
                text = label,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                color = color,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .border(0.5.dp, SppaTableBorder)
                .background(Color(0xFFF5F5F5))
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The weights sum to 1.0 (0.12+0.22+0.18+0.16+0.16+0.16). They must match the DataCell
            // weights in BlowTableRow for the columns to align.
            HeaderCell("항타", 0.12f)
            HeaderCell("타격 관입(mm)", 0.22f)
            HeaderCell("누적(mm)", 0.18f)
            HeaderCell("리바운드", 0.16f)
            HeaderCell("관리치", 0.16f)
            HeaderCell("판정", 0.16f)
        }
        // The list position equals blowIndex - 1, so the label reads the slot number even when the
        // slot is empty.
        rows.forEachIndexed { index, blowResult ->
            BlowTableRow(
                label = "${index + 1}회",
                blowResult = blowResult,
                limit = limit,
            )
        }
    }
}

/**
 * This is an extension on RowScope because Modifier.weight is only available inside a Row.
 */
@Composable
private fun RowScope.HeaderCell(label: String, weight: Float) {
    Text(
        label,
        modifier = Modifier
            .weight(weight)
            .padding(horizontal = 2.dp),
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun BlowTableRow(
    label: String,
    blowResult: BlowResult?,
    limit: Double,
) {
    val measured = blowResult != null
    // The comparison is inclusive. With limit 10.0, a netSetMm of exactly 10.0 is judged within
    // the limit.
    val withinLimit = blowResult != null && blowResult.netSetMm <= limit
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(0.5.dp, SppaTableBorder)
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DataCell(label, 0.12f, fontWeight = FontWeight.Medium)
        DataCell(
            text = blowResult?.let { "%.1f".format(it.netSetMm) } ?: "-",
            weight = 0.22f,
            color = if (measured && !withinLimit) Color(0xFFC62828) else Color.Black,
        )
        DataCell(blowResult?.let { "%.1f".format(it.cumulativeSetMm) } ?: "-", 0.18f)
        // reboundMm is nullable on its own, so a measured blow can still show a dash here.
        DataCell(blowResult?.reboundMm?.let { "%.1f".format(it) } ?: "-", 0.16f, color = SppaChartGreen)
        // The limit is displayed with no decimals, while the verdict uses the unrounded value. A
        // limit of 12.4 displays as 12, yet a netSetMm of 12.3 is still within it.
        DataCell("%.0f".format(limit), 0.16f)
        DataCell(
            text = when {
                !measured -> "-"
                withinLimit -> "적합"
                else -> "초과"
            },
            weight = 0.16f,
            color = when {
                // An empty slot shows a grey dash rather than a verdict.
                !measured -> Color.Gray
                withinLimit -> SppaChartGreen
                else -> Color(0xFFC62828)
            },
        )
    }
}

@Composable
private fun RowScope.DataCell(
    text: String,
    weight: Float,
    color: Color = Color.Black,
    fontWeight: FontWeight = FontWeight.Normal,
) {
    Text(
        text,
        modifier = Modifier
            .weight(weight)
            .padding(horizontal = 2.dp),
        fontSize = 11.sp,
        fontWeight = fontWeight,
        color = color,
        textAlign = TextAlign.Center,
    )
}
