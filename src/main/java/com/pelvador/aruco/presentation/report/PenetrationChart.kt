/*
 * Draws a penetration chart for a list of blows: a canvas with labelled horizontal grid lines
 * every 10 mm, a stepped line through each blow's cumulative set, and text labels for every blow,
 * with a legend row underneath. The grid and the plot both go through the same yToPx mapping, so
 * the lines and points line up. Blows are spaced evenly across the width by their position in the
 * list, not by blowIndex. LegendItem draws either a filled or an outlined swatch next to its
 * label.
 */
package com.pelvador.aruco.presentation.report

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvador.aruco.domain.model.BlowResult
import com.pelvador.aruco.presentation.theme.SppaChartGreen
import com.pelvador.aruco.presentation.theme.SppaChartLine
import com.pelvador.aruco.presentation.theme.SppaTableBorder

@Composable
fun PenetrationChart(blows: List<BlowResult>, modifier: Modifier = Modifier) {
    val textMeasurer = rememberTextMeasurer()
    val minValue = -30.0
    // The top of the axis leaves 20 mm of headroom above the largest cumulative set and never
    // drops below 160. For example, a peak of 175.0 gives 195.0, and an empty list gives 160.0.
    val maxValue = maxOf(160.0, (blows.maxOfOrNull { it.cumulativeSetMm } ?: 0.0) + 20.0)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .border(1.dp, SppaTableBorder)
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(modifier = Modifier
            .fillMaxWidth()
            .height(260.dp)) {
            Canvas(modifier = Modifier.fillMaxWidth().height(260.dp)) {
                // These values are canvas pixels, not dp. They reserve room for the tick labels on
                // the left and the blow numbers along the bottom.
                val leftPadding = 48f
                val rightPadding = 16f
                val topPadding = 24f
                val bottomPadding = 40f
                val width = size.width - leftPadding - rightPadding
                val height = size.height - topPadding - bottomPadding

                // A single blow is centred. Otherwise blows run from the left edge to the right
                // edge; for example, 3 blows across a width of 300 land at x = 48, 198 and 348.
                fun xToPx(index: Int, count: Int): Float = if (count <= 1) leftPadding + width / 2 else leftPadding + (index.toFloat() / (count - 1)) * width
                // The ratio is subtracted because screen y grows downward, so minValue sits at the
                // bottom of the plot and maxValue at the top.
                fun yToPx(value: Double): Float {
                    val ratio = (value - minValue) / (maxValue - minValue)
                    return topPadding + height - (ratio.toFloat() * height)
                }

                // grid lines (every 10 mm)
                var tick = minValue
                // Ticks start at -30, so lines fall at -30, -20, and so on, up to the last
                // multiple that does not exceed maxValue. With a maxValue of 195, the top line is
                // at 190.
                while (tick <= maxValue) {
                    val y = yToPx(tick)
                    drawLine(color = Color.LightGray, start = Offset(leftPadding, y), end = Offset(size.width - rightPadding, y), strokeWidth = 1f)
                    drawText(
                        textMeasurer = textMeasurer,
                        text = if (tick % 1.0 == 0.0) tick.toInt().toString() else tick.toString(),
                        topLeft = Offset(4f, y - 8f),
                        style = TextStyle(color = Color.DarkGray, fontSize = 10.sp)
                    )
                    tick += 10.0
                }
                drawText(
                    textMeasurer = textMeasurer,
                    text = "mm",
                    topLeft = Offset(8f, 8f),
                    style = TextStyle(color = Color.Black, fontSize = 11.sp)
                )

                // With no blows, only the grid and the unit label are drawn.
                if (blows.isEmpty()) return@Canvas

                val path = Path()
                fun yZero(): Float = yToPx(0.0)
                // The line starts at the zero level under the first blow, so the first step rises
                // from 0.
                path.moveTo(xToPx(0, blows.size), yZero())
                blows.forEachIndexed { index, b ->
                    val x = xToPx(index, blows.size)
                    val y = yToPx(b.cumulativeSetMm)
                    // Each blow adds a horizontal run at the previous cumulative level, then a
                    // vertical rise at its own x. For example, values 5 and 12 trace 0→5 at x0,
                    // then across to x1 at 5, then up to 12.
                    val prevY = if (index == 0) yZero() else yToPx(blows[index - 1].cumulativeSetMm)
                    path.lineTo(x, prevY)
                    path.lineTo(x, y)
                }
                drawPath(path = path, color = SppaChartLine, style = Stroke(width = 2.5f))

                // value and blow labels
                blows.forEachIndexed { index, b ->
                    val x = xToPx(index, blows.size)
                    val y = yToPx(b.cumulativeSetMm)
                    // String.format uses the default locale, so the decimal separator follows the
                    // device settings.
                    val label = String.format("%.1f", b.cumulativeSetMm)
                    drawText(
                        textMeasurer = textMeasurer,
                        text = label,
                        topLeft = Offset(x - 14f, y - 22f),
                        style = TextStyle(color = Color.Black, fontSize = 11.sp)
                    )
                    // The net set for the blow is drawn in green below the point, while the
                    // cumulative value sits above it.
                    val netLabel = String.format("%.1f", b.netSetMm)
                    drawText(
                        textMeasurer = textMeasurer,
                        text = netLabel,
                        topLeft = Offset(x - 10f, y + 6f),
                        style = TextStyle(color = SppaChartGreen, fontSize = 11.sp)
                    )
                    // The bottom strip shows the blow's own blowIndex, which can differ from its
                    // position in the list.
                    drawText(
                        textMeasurer = textMeasurer,
                        text = "#${b.blowIndex}",
                        topLeft = Offset(x - 8f, size.height - bottomPadding + 8f),
                        style = TextStyle(color = Color.Black, fontSize = 11.sp)
                    )
                }
            }
        }
        // The legend is right-aligned under the chart.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            LegendItem(color = SppaChartLine, label = "Set data", highlighted = true)
            LegendItem(color = Color.LightGray, label = "Set data diff", highlighted = false)
        }
    }
}

@Composable
private fun LegendItem(color: Color, label: String, highlighted: Boolean) {
    Row(
        modifier = Modifier.padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A highlighted entry fills the swatch with its colour. Otherwise only the 1 dp border
        // shows that colour.
        Box(
            modifier = Modifier
                .size(12.dp)
                .background(if (highlighted) color else Color.Transparent)
                .border(1.dp, color)
        )
        Text(text = label, modifier = Modifier.padding(start = 4.dp), fontSize = 10.sp)
    }
}
