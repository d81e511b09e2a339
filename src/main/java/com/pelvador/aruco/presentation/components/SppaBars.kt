package com.pelvador.aruco.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvador.aruco.presentation.navigation.BottomNavItem

/**
 * The bar only reports the tapped tab; the caller owns the navigation, so tapping the current tab
 * is handed on as well.
 */
@Composable
fun SppaBottomNavigationBar(
    selected: BottomNavItem,
    onSelect: (BottomNavItem) -> Unit,
) {
    NavigationBar {
        BottomNavItem.entries.forEach { item ->
            NavigationBarItem(
                selected = item == selected,
                onClick = { onSelect(item) },
                icon = {},
                label = { Text(item.label) },
            )
        }
    }
}

/**
 * Same band as the pile queue's header, so the input form reads as part of the same app.
 */
@Composable
fun SppaHeader() {
    Column(Modifier.fillMaxWidth().background(Color(0xFF0B1220)).padding(20.dp)) {
        Text("SAMPLE WORKS · PDAM", color = Color(0xFFC4A35A), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text("관입량 계측", color = Color(0xFFF4F1EA), fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
    }
}
