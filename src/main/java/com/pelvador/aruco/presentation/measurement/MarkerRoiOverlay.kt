/*
 * Draws a marker outline on a Compose canvas over an image: four green edges, a dot at each corner
 * and an ID label. Corners arrive in image pixels, and OverlayFillMapper converts each one to
 * canvas coordinates before drawing.
 */
package com.pelvador.aruco.presentation.measurement

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb

@Composable
fun MarkerRoiOverlay(
    corners: List<OverlayCorner>,
    imageWidth: Int,
    imageHeight: Int,
    arucoId: Int? = null,
    modifier: Modifier = Modifier
) {
    // Fewer than four corners would make the edge loop index past the list, so nothing is drawn.
    // Extra corners still get dots but no edges.
    if (corners.size < 4 || imageWidth <= 0 || imageHeight <= 0) return

    Canvas(modifier = modifier.fillMaxSize()) {
        val mapped = corners.map {
            OverlayFillMapper.map(
                it.x,
                it.y,
                imageWidth,
                imageHeight,
                size.width,
                size.height
            )
        }

        // The modulo closes the shape, so index 3 joins back to corner 0.
        for (index in 0 until 4) {
            drawLine(
                color = Color(0xFF00E676),
                start = mapped[index],
                end = mapped[(index + 1) % 4],
                strokeWidth = 6f
            )
        }

        mapped.forEach { point ->
            drawCircle(
                color = Color(0xFF00E676),
                radius = 8f,
                center = point
            )
        }

        // A null ID gives the plain "ArUco" label.
        val labelText = arucoId?.let { "ArUco ID $it" } ?: "ArUco"
        val paint = Paint().apply {
            color = Color(0xFF00E676).toArgb()
            textSize = 42f
            isFakeBoldText = true
            isAntiAlias = true
        }

        // Label sits above the top-most corner, clamped so it stays below the canvas top edge.
        val topMost = mapped.minBy { it.y }
        // The y passed to drawText is the text baseline. For example, a top corner at y 20 gives
        // 4, which is raised to 48.
        drawContext.canvas.nativeCanvas.drawText(
            labelText,
            topMost.x,
            (topMost.y - 16f).coerceAtLeast(48f),
            paint
        )
    }
}
