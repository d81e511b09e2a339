/*
 * Renders the pile list screen from the view model's uiState. While loading it shows a spinner;
 * otherwise it picks a next pile, counts unfinished piles and lays out up to 24 pile chips in a
 * horizontal strip. Tapping the start button or an unfinished chip only records that pile in
 * pending. The confirmation dialog at the end reads pending, and its confirm button clears it,
 * calls startPileSession on the view model inside a coroutine and passes the returned string to
 * onStartPile. Every status check compares against the literal "COMPLETED".
 */
package com.pelvador.aruco.presentation.batch

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvador.aruco.data.local.room.PileEntity
import com.pelvador.aruco.presentation.components.SppaBottomNavigationBar
import com.pelvador.aruco.presentation.components.PrimaryActionButton
import com.pelvador.aruco.presentation.navigation.BottomNavItem
import com.pelvador.aruco.presentation.theme.SppaBackground
import com.pelvador.aruco.presentation.theme.SppaPrimary

import kotlinx.coroutines.launch

/**
 * Private palette used only in this file: Ink for the header background and main text, Gold for
 * the header label and the highlighted pile, Paper for the header title.
 */
private val Ink = Color(0xFF0B1220)
private val Gold = Color(0xFFC4A35A)
private val Paper = Color(0xFFF4F1EA)

@Composable
fun BatchPileListScreen(
    viewModel: BatchPileListViewModel,
    onStartPile: (String) -> Unit,
    onNavigateBottom: (BottomNavItem) -> Unit,
) {
    // collectAsState recomposes the screen on each emission of the view model's state, so
    // nextPile, remaining and the chip colours are recomputed from the latest list every time.
    val uiState by viewModel.uiState.collectAsState()
    // This scope is bound to the composition, so a startPileSession call still running when the
    // screen leaves composition is cancelled, and onStartPile is then not called.
    val scope = rememberCoroutineScope()
    // Holds the pile waiting for confirmation, and null means no dialog. Plain remember keeps it
    // across recompositions but not across configuration changes.
    var pending by remember { mutableStateOf<PileEntity?>(null) }
    // First pile that is not completed yet, otherwise the first pile at all
    val nextPile = uiState.piles.firstOrNull { it.status != "COMPLETED" }
        ?: uiState.piles.firstOrNull()

    // The bottom bar always marks Home as the current item and forwards any tap to
    // onNavigateBottom.
    Scaffold(
        bottomBar = {
            SppaBottomNavigationBar(
                BottomNavItem.Home,
                onNavigateBottom,
            )
        },
        containerColor = SppaBackground,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The header is fixed text and does not depend on uiState.
            Column(Modifier.fillMaxWidth().background(Ink).padding(20.dp)) {
                Text("SAMPLE WORKS · PDAM", color = Gold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text("데모 측정", color = Paper, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
                Text("테스트 · 2026-12-31까지 · 마커 150mm", color = Color(0xFF8B93A7), fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            }

            // Only isLoading is checked here, so any piles already in the state are hidden while
            // it is true.
            if (uiState.isLoading) {
                CircularProgressIndicator(modifier = Modifier.padding(24.dp), color = SppaPrimary)
            } else {
                Column(Modifier.padding(16.dp)) {
                    Text("다음 작업", color = Color(0xFF6B7280), fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    Text(
                        if (nextPile != null) "#${nextPile.pileNumber}" else "대기 말뚝 없음",
                        color = Ink,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                    // Counts all unfinished piles, including those past the 24 shown chips. For
                    // example, 30 piles with 5 completed reads 25.
                    val remaining = uiState.piles.count { it.status != "COMPLETED" }
                    Text(
                        if (nextPile == null) "데모 말뚝을 준비하는 중입니다." else "남은 작업 ${remaining}본",
                        color = Color(0xFF4B5563),
                        fontSize = 14.sp,
                        modifier = Modifier.padding(bottom = 16.dp),
                    )
                    // When every pile is COMPLETED, nextPile falls back to the first pile. The
                    // number still shows, but the button stays disabled and the count reads 0.
                    PrimaryActionButton(
                        text = if (nextPile != null) "시작" else "말뚝 없음",
                        onClick = { pending = nextPile },
                        enabled = nextPile != null && nextPile.status != "COMPLETED",
                    )

                    // With an empty list the strip is skipped, so only the "no pile" text and the
                    // disabled button remain.
                    if (uiState.piles.isNotEmpty()) {
                        Text("말뚝", color = Color(0xFF6B7280), fontSize = 12.sp, modifier = Modifier.padding(top = 20.dp, bottom = 8.dp))
                        Row(
                            Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Only the first 24 piles become chips. If those 24 are all completed,
                            // nextPile is the 25th pile, and no chip gets the Gold border even
                            // though the button can still start it.
                            uiState.piles.take(24).forEach { pile ->
                                val selected = pile.id == nextPile?.id
                                // In the all-completed fallback, nextPile is itself completed. Its
                                // chip is grey because completed is checked before selected, but
                                // it still has a Gold border because the border looks only at
                                // selected.
                                val completed = pile.status == "COMPLETED"
                                Text(
                                    "#${pile.pileNumber}",
                                    color = when {
                                        completed -> Color(0xFF9CA3AF)
                                        selected -> Gold
                                        else -> Ink
                                    },
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier
                                        .border(
                                            1.dp,
                                            if (selected) Gold else Color(0xFFD1D5DB),
                                            RoundedCornerShape(12.dp),
                                        )
                                        .clickable(enabled = !completed) { pending = pile }
                                        .padding(horizontal = 14.dp, vertical = 10.dp),
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Clearing pending before the launch closes the dialog right away. The navigation callback
    // runs only after startPileSession returns inside the coroutine, and it uses target.id
    // captured when the dialog opened.
    pending?.let { target ->
        AlertDialog(
            onDismissRequest = { pending = null },
            confirmButton = {
                TextButton(onClick = {
                    pending = null
                    scope.launch { onStartPile(viewModel.startPileSession(target.id)) }
                }) { Text("시작") }
            },
            dismissButton = {
                TextButton(onClick = { pending = null }) { Text("취소") }
            },
            title = { Text("말뚝 ${target.pileNumber}번 작업을 시작합니다") },
            text = { Text("측정 화면으로 이동합니다.") },
        )
    }
}
