/*
 * Lists the session results held by HistoryViewModel, or shows a short notice when the list is
 * empty. Tapping a card passes its sessionId to onOpenReport. The trash button only stores that id
 * in local state, which opens a confirmation dialog. Confirming calls vm.deleteEntry and clears
 * the state. Save times are printed with a fixed pattern.
 */
package com.pelvador.aruco.presentation.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.pelvador.aruco.presentation.components.SppaBottomNavigationBar
import com.pelvador.aruco.presentation.components.ConfirmActionDialog
import com.pelvador.aruco.presentation.navigation.BottomNavItem
import com.pelvador.aruco.presentation.theme.SppaBackground

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun HistoryScreen(
	onNavigateBottom: (BottomNavItem) -> Unit,
	onOpenReport: (sessionId: String) -> Unit,
	vm: HistoryViewModel = viewModel(),
) {
	// Collected as Compose state, so every new list the view model emits recomposes this screen.
	val entries by vm.entries.collectAsState()
	// The bottom bar restores this tab's view model, so the list is reloaded each time the screen
	// enters composition to show reports saved since.
	LaunchedEffect(vm) { vm.reload() }
	// Holds the sessionId waiting for deletion, and null means no dialog is shown. It is kept in
	// remember, so it survives recomposition but resets when the screen leaves composition.
	var deleteTarget by remember { mutableStateOf<String?>(null) }
	
	Scaffold(
		bottomBar = { SppaBottomNavigationBar(BottomNavItem.History, onNavigateBottom) },
		containerColor = SppaBackground,
	) { inner ->
		if (entries.isEmpty()) {
			Column(
				modifier = Modifier
					.fillMaxSize()
					.padding(inner)
					.padding(16.dp),
				verticalArrangement = Arrangement.Top,
				horizontalAlignment = Alignment.Start,
			) {
				Text("결과가 없습니다.")
				Text(
					"현장에서 타격을 마치면 관입량이 여기에 남습니다.",
					modifier = Modifier.padding(top = 8.dp), color = Color.Gray, fontSize = 12.sp,
				)
			}
		} else {
			LazyColumn(
				modifier = Modifier
					.fillMaxSize()
					.padding(inner)
					.padding(horizontal = 12.dp),
			) {
				// Rows are keyed by sessionId, so they keep their identity across deletes and
				// reloads. LazyColumn throws if two entries share a sessionId.
				items(entries, key = { it.sessionId }) { e ->
					Card(
						modifier = Modifier
							.fillMaxWidth()
							.padding(vertical = 6.dp)
							.clickable { onOpenReport(e.sessionId) },
					) {
						Row(
							modifier = Modifier.fillMaxWidth().padding(12.dp),
							horizontalArrangement = Arrangement.Start,
							verticalAlignment = Alignment.Top,
						) {
							Column(modifier = Modifier.weight(1f)) {
								Text("${e.projectName} · 말뚝 ${e.pileNumber}", fontSize = 15.sp)
								// With finalSetMm 12.34, blowCount 10 and isSimulation true, this
								// reads "Final 12.3 mm · 10타 · SIM". The format uses the device's
								// default locale, so the decimal separator can vary.
								Text(
									"Final ${"%.1f".format(e.finalSetMm)} mm · ${e.blowCount}타${if (e.isSimulation) " · SIM" else ""}",
									color = Color.DarkGray, fontSize = 13.sp,
								)
								Text(formatTime(e.savedAtMillis), color = Color.Gray, fontSize = 11.sp)
							}
							// Deletes nothing here; removal waits for the dialog's confirm.
							IconButton(onClick = { deleteTarget = e.sessionId }) {
								Icon(Icons.Default.Delete, contentDescription = null)
							}
						}
					}
				}
			}
		}
	}
	// Both dismiss and confirm reset deleteTarget to null, and that is what closes the dialog.
	deleteTarget?.let { id ->
		ConfirmActionDialog(
			title = "결과를 삭제합니다",
			message = "이 세션 기록을 지웁니다. 되돌릴 수 없습니다.",
			confirmLabel = "삭제",
			onDismiss = { deleteTarget = null },
			onConfirm = {
				vm.deleteEntry(id)
				deleteTarget = null
			},
		)
	}
}

/**
 * Uses the device's default time zone. For example, millis 0 prints as 1970-01-01 09:00 on a
 * device set to Korea time.
 */
private fun formatTime(millis: Long): String =
	SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA).format(Date(millis))
