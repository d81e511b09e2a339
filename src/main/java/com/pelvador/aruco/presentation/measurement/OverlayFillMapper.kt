/*
 * Maps an image-space point to view coordinates under fill scaling, and returns Offset.Zero when
 * any dimension is not positive.
 */
package com.pelvador.aruco.presentation.measurement

import androidx.compose.ui.geometry.Offset

internal object OverlayFillMapper {
    fun map(
        x: Float,
        y: Float,
        imageWidth: Int,
        imageHeight: Int,
        viewWidth: Float,
        viewHeight: Float,
    ): Offset {
        if (imageWidth <= 0 || imageHeight <= 0 || viewWidth <= 0f || viewHeight <= 0f) {
            return Offset.Zero
        }
        val iw = imageWidth.toFloat()
        val ih = imageHeight.toFloat()
        // Fill scaling: the image covers the view and the overflow is centered.
        val scale = maxOf(viewWidth / iw, viewHeight / ih)
        // Example: a 100x50 image in a 200x200 view gives scale 4, dx -100 and dy 0, so the point
        // (50,25) lands at (100,100).
        val dx = (viewWidth - iw * scale) / 2f
        val dy = (viewHeight - ih * scale) / 2f
        return Offset(x * scale + dx, y * scale + dy)
    }
}
