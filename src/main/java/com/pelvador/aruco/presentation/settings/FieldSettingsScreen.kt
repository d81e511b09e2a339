/*
 * Renders a read-only settings screen. A Scaffold's bottom bar marks the Settings tab and forwards
 * taps to the caller's callback. The body is a padded column of fixed texts and a white card that
 * shows the company name read from the shared preferences in AppContainer. Nothing is written
 * back, and navigation is left to the caller.
 */
package com.pelvador.aruco.presentation.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvador.aruco.di.AppContainer
import com.pelvador.aruco.presentation.components.SppaBottomNavigationBar
import com.pelvador.aruco.presentation.navigation.BottomNavItem
import com.pelvador.aruco.presentation.theme.SppaBackground

/**
 * onNavigateBottom receives whichever BottomNavItem the bar reports when it is tapped.
 */
@Composable
fun FieldSettingsScreen(onNavigateBottom: (BottomNavItem) -> Unit) {
    // Preferences are read on each recomposition, and this screen uses only companyName.
    val prefs = AppContainer.preferences
    Scaffold(
        bottomBar = { SppaBottomNavigationBar(selected = BottomNavItem.Settings, onSelect = onNavigateBottom) },
        containerColor = SppaBackground
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(20.dp)) {
            Text("사전 설정", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text("테스트 앱 7.1.0 · 로그인 없음 · 2026-12-31까지", color = Color(0xFF4B5563), fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp, bottom = 20.dp))
            Column(Modifier.fillMaxWidth().background(Color.White).padding(16.dp)) {
                // A blank or whitespace-only companyName falls back to the fixed name, so the card
                // title is never empty.
                Text(prefs.companyName.ifBlank { "예시회사 데모" }, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Text("데모 말뚝 1~5 · 마커 150mm · 5타", fontSize = 13.sp, color = Color.DarkGray, modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}
