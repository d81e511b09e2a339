/*
 * Draws one equal-width tile in a row for each blow from 1 to blowCount. Each tile looks up a
 * saved result and a pending draft by blow index, then picks its background, border, label and
 * text colour from them, with saved taking priority over pending. Only the tile at nextIndex that
 * has neither is highlighted.
 */
package com.pelvador.aruco.presentation.measurement

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvador.aruco.domain.model.BlowResult
import com.pelvador.aruco.presentation.theme.SppaChartGreen
import com.pelvador.aruco.presentation.theme.SppaPrimary
import com.pelvador.aruco.presentation.theme.SppaTableBorder

@Composable
internal fun SavedBlowsBar(
    savedBlows: List<BlowResult>,
    blowCount: Int,
    nextIndex: Int,
    pendingDrafts: List<PendingBlowDraft> = emptyList(),
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        (1..blowCount).forEach { blowIndex ->
            val saved = savedBlows.find { it.blowIndex == blowIndex }
            // find takes the first match, so with duplicate indices only the first entry shows,
            // and indices outside 1..blowCount are never drawn.
            val pending = pendingDrafts.find { it.blowIndex == blowIndex }
            val isNext = blowIndex == nextIndex
            val highlight = isNext && saved == null && pending == null
            // Saved wins over pending, and pending wins over the next-blow highlight, so a saved
            // tile stays green even when a draft exists for it.
            val bg = when {
                saved != null -> SppaChartGreen.copy(alpha = 0.15f)
                pending != null -> Color(0xFFFFF8E1)
                highlight -> SppaPrimary.copy(alpha = 0.12f)
                else -> Color.White
            }
            val border = when {
                saved != null -> SppaChartGreen
                pending != null -> Color(0xFFF9A825)
                highlight -> SppaPrimary
                else -> SppaTableBorder
            }
            val label = when {
                // Saved values are formatted to one decimal place, so 12.345 becomes 12.3, while
                // pending text is shown unchanged.
                saved != null -> "${blowIndex}타 ${"%.1f".format(saved.netSetMm)}"
                pending != null -> "${blowIndex}타 ${pending.netSetMm}"
                else -> "${blowIndex}타"
            }
            // Bold applies to the highlighted tile and to any tile with a pending draft, even one
            // that is also saved.
            val weight = if (highlight || pending != null) FontWeight.Bold else FontWeight.Normal
            val color = when {
                saved != null -> SppaChartGreen
                pending != null -> Color(0xFFF57F17)
                else -> Color.DarkGray
            }
            // weight(1f) splits the row width equally among the tiles, and a blowCount of zero or
            // less leaves the row empty.
            Text(
                text = label,
                modifier = Modifier
                    .weight(1f)
                    .background(bg, RoundedCornerShape(6.dp))
                    .border(1.dp, border, RoundedCornerShape(6.dp))
                    .padding(horizontal = 2.dp, vertical = 6.dp),
                fontSize = 11.sp,
                color = color,
                fontWeight = weight,
            )
        }
    }
}
