/*
 * Draws a back-arrow icon button that calls onBack when tapped; as an invoke operator, an instance
 * is called like a composable lambda, e.g. backButton().
 */
package com.pelvador.aruco.presentation.remote

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class RemoteControlScreenBackButton(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
    }
}
