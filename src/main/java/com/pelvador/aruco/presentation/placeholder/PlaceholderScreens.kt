/*
 * Two composables give the History and Settings bottom-navigation destinations an empty Scaffold
 * with the shared background and bottom bar, marking their own item and passing tab taps to the
 * caller.
 */
package com.pelvador.aruco.presentation.placeholder

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import com.pelvador.aruco.presentation.components.SppaBottomNavigationBar
import com.pelvador.aruco.presentation.navigation.BottomNavItem
import com.pelvador.aruco.presentation.theme.SppaBackground

// ---- Bottom nav placeholder screens ----

@Composable
fun HistoryPlaceholderScreen(onNavigateBottom: (BottomNavItem) -> Unit) {
    // The content lambda is empty, so only the background and the bar are drawn.
    Scaffold(
        containerColor = SppaBackground,
        bottomBar = { SppaBottomNavigationBar(BottomNavItem.History, onNavigateBottom) },
    ) { }
}

@Composable
fun SettingsPlaceholderScreen(onNavigateBottom: (BottomNavItem) -> Unit) {
    // Mirrors the History screen, but marks Settings as the current item.
    Scaffold(
        containerColor = SppaBackground,
        bottomBar = { SppaBottomNavigationBar(BottomNavItem.Settings, onNavigateBottom) },
    ) { }
}
