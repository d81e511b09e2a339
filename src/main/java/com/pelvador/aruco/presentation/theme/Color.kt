/*
 * Defines the app's fixed brand colors as ARGB hex, all fully opaque because of the 0xFF alpha
 * prefix; Theme.kt feeds the primary, accent and background colors into the Material color scheme.
 */
package com.pelvador.aruco.presentation.theme

import androidx.compose.ui.graphics.Color

val SppaBackground:    Color = Color(0xFFE6E6E6)

val SppaPrimary:       Color = Color(0xFF1B3F7A)
val SppaPrimaryDark:   Color = Color(0xFF0F2A57)
val SppaAccent:        Color = Color(0xFF2E5FA8)

val SppaSectionTitle:  Color = Color(0xFF6B5B4F)
val SppaFieldBorder:   Color = Color(0xFFBDBDBD)
val SppaCardBackground: Color = Color(0xFFF7F7F7)

/**
 * The report and chart colors below are not in the color scheme, so callers must reference them
 * directly.
 */
val SppaReportToolbar: Color = Color(0xFF4A4A4A)
val SppaChartGreen:    Color = Color(0xFF2E7D32)
val SppaChartLine:     Color = Color(0xFF333333)
val SppaTableBorder:   Color = Color(0xFF9E9E9E)
