/*
 * Wraps content in MaterialTheme with one light color scheme built from the Sppa colors. It always
 * applies that scheme, whatever the system dark mode setting.
 */
package com.pelvador.aruco.presentation.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** SPPA 전용 라이트 테마 */
private val SppaColorScheme: ColorScheme = lightColorScheme(
    primary              = SppaPrimary,
    onPrimary            = Color.White,
    secondary            = SppaAccent,
    background           = SppaBackground,
    surface              = Color.White,
    onSurface            = Color(0xFF212121)
)

@Composable
fun PelvadorTheme(content: @Composable () -> Unit) {
    // Color roles not set in lightColorScheme, such as onBackground or tertiary, keep Material 3's
    // default light values.
    MaterialTheme(
        colorScheme = SppaColorScheme,
        content     = content
    )
}
