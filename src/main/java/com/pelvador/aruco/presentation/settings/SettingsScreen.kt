/*
 * Renders a scrollable settings form whose fields start from AppContainer.preferences and live as
 * local Compose state until the save button writes them back. Text fields hold raw strings. The
 * local save() parses and range-checks marker size, distance range, blow count and dead time,
 * stops at the first failing check with a message, and only then assigns every value to prefs.
 * Remote and strike modes are picked by tapping labels from fixed option lists, login state picks
 * between a login and a logout button, and all navigation leaves through the callback parameters.
 */
package com.pelvador.aruco.presentation.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvador.aruco.di.AppContainer
import com.pelvador.aruco.presentation.components.PrimaryActionButton
import com.pelvador.aruco.presentation.components.SecondaryActionButton
import com.pelvador.aruco.presentation.components.SppaBottomNavigationBar
import com.pelvador.aruco.presentation.navigation.BottomNavItem
import com.pelvador.aruco.presentation.theme.SppaBackground
import com.pelvador.aruco.remote.PelvadorCloudApi

/**
 * The screen does no navigation itself: each on* lambda is called from a button, and
 * onNavigateBottom is handed to the bottom bar.
 */
@Composable
fun SettingsScreen(
    onNavigateBottom: (BottomNavItem) -> Unit,
    onOpenFieldGuide: () -> Unit,
    onOpenSimulationLab: () -> Unit,
    onOpenRemote: () -> Unit,
    onOpenLogin: () -> Unit,
    onLoggedOut: () -> Unit,
    onOpenInput: () -> Unit,
) {
    // prefs is taken straight from the container rather than passed in, so every read below goes
    // to the shared preferences object.
    val prefs = AppContainer.preferences

    // remember copies each preference only on first composition, so these fields do not follow
    // later changes to prefs while the screen stays composed. Numbers are kept as strings so
    // partly typed text such as "1." can stay in the field until save() parses it.
    var markerMm by remember { mutableStateOf(prefs.markerSizeMm.toString()) }
    var minDist by remember { mutableStateOf(prefs.minDistanceM.toString()) }
    var maxDist by remember { mutableStateOf(prefs.maxDistanceM.toString()) }
    var strikeMode by remember { mutableStateOf(prefs.strikeMode) }
    var targetBlows by remember { mutableStateOf(prefs.targetBlowCount.toString()) }
    var deadTime by remember { mutableStateOf(prefs.deadTimeSec.toString()) }
    var remoteMode by remember { mutableStateOf(prefs.remoteLinkMode) }
    var serverUrl by remember { mutableStateOf(prefs.serverUrl) }
    var rigId by remember { mutableStateOf(prefs.rigId) }
    // Null hides the status line at the bottom; every path through save() sets it, for both errors
    // and success.
    var savedMessage by remember { mutableStateOf<String?>(null) }

    // The when has no else branch, so falling past it means all four checks passed, which is why
    // the !! below cannot throw. Example: marker "150", min "1.5", max "6", blows "5", dead "2"
    // passes; changing max to "1.5" stops at the distance check.
    fun save() {
        val mm = markerMm.toDoubleOrNull()
        val min = minDist.toDoubleOrNull()
        val max = maxDist.toDoubleOrNull()
        val blows = targetBlows.toIntOrNull()
        val dead = deadTime.toDoubleOrNull()
        when {
            mm == null || mm <= 0 -> {
                savedMessage = "마커 크기를 확인해 주세요."; return
            }
            // Equal values are rejected too, so min "2" with max "2" fails.
            min == null || max == null || min >= max -> {
                savedMessage = "거리 범위를 확인해 주세요."; return
            }
            // The range is inclusive: "1" and "12" pass, "0" and "13" fail, and "5.0" fails
            // because it is not an integer.
            blows == null || blows !in 1..12 -> {
                savedMessage = "타격 횟수는 1~12로 넣으세요."; return
            }
            // Both 0 and 300 are accepted; "300.5" or "-1" is rejected.
            dead == null || dead < 0 || dead > 300 -> {
                savedMessage = "무시 시간은 0~300초입니다."; return
            }
        }
        // Prefs are written only after every check passes, so one save never stores part of a set.
        // Strike mode, remote mode, URL and rig id are not validated.
        prefs.markerSizeMm = mm!!
        prefs.minDistanceM = min!!
        prefs.maxDistanceM = max!!
        prefs.strikeMode = strikeMode
        prefs.targetBlowCount = blows!!
        prefs.deadTimeSec = dead!!
        prefs.remoteLinkMode = remoteMode
        prefs.serverUrl = serverUrl.trim()
        // A rig id that is empty or only spaces is stored as "RIG-1", while the local field keeps
        // showing what was typed.
        prefs.rigId = rigId.trim().ifBlank { "RIG-1" }
        savedMessage = "저장되었습니다. 계측 화면에서도 말뚝마다 방식을 바꿀 수 있습니다."
    }

    // The Scaffold padding goes before verticalScroll so content clears the bottom bar; the 16.dp
    // padding after it pads inside the scrolling content.
    Scaffold(
        bottomBar = { SppaBottomNavigationBar(BottomNavItem.Settings, onNavigateBottom) },
        containerColor = SppaBackground,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Text("계측 안내", fontSize = 16.sp)
            Text(
                "카메라와 말뚝은 고정입니다. 흔들 필요 없습니다. 검은 격자(ArUco ID 0)가 보이면 초록 테두리가 붙고, 시작 후 해머가 때린 내려간 양만 1~5타로 저장합니다. " +
                    "집 테스트 종이는 자로 잰 한 변(138)을 아래에 넣으세요. 현장은 150.",
                fontSize = 13.sp,
                color = Color.DarkGray,
                modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
            )

            Text("계정 · 원격", fontSize = 16.sp)
            // Reads prefs directly rather than the edited fields, so the rig id shown is the saved
            // one. A blank company name falls back to companyCode.
            Text(
                if (prefs.isLoggedIn) {
                    "${prefs.companyName.ifBlank { prefs.companyCode }} · ${prefs.userLogin} · 호기 ${prefs.rigId}"
                } else {
                    "로그인하지 않음 · 서버 리모컨을 쓰려면 로그인하세요"
                },
                fontSize = 12.sp,
                color = Color.DarkGray,
                modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
            )
            Text("원격 방식", fontSize = 14.sp, modifier = Modifier.padding(bottom = 4.dp))
            Row(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                // The first item of each pair is the value stored in remoteLinkMode. A tap changes
                // only local state, which save() persists. If the stored mode matches none of the
                // three, no label is highlighted.
                listOf("SERVER" to "서버(기본)", "BLE" to "블루투스", "WIFI" to "Wi-Fi").forEach { (mode, label) ->
                    Text(
                        label,
                        modifier = Modifier
                            .padding(end = 14.dp)
                            .selectable(selected = remoteMode == mode, onClick = { remoteMode = mode }),
                        color = if (remoteMode == mode) Color(0xFF1565C0) else Color.DarkGray,
                        fontSize = 14.sp,
                    )
                }
            }
            // The URL is free text. save() trims it but does not check it; the placeholder is only
            // a hint and is never stored.
            OutlinedTextField(
                value = serverUrl,
                onValueChange = { serverUrl = it },
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                singleLine = true,
                label = { Text("중계 서버 URL") },
                placeholder = { Text("http://192.168.0.10:8080") },
            )
            OutlinedTextField(
                value = rigId,
                onValueChange = { rigId = it },
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                singleLine = true,
                label = { Text("호기 ID (서버별 rig_id)") },
            )
            // isLoggedIn is a plain read from prefs, so which button shows depends on the value at
            // the last recomposition.
            if (prefs.isLoggedIn) {
                // logout() runs on a new plain thread so its network call stays off the UI thread.
                // onLoggedOut is called right away, without waiting for that call to finish.
                SecondaryActionButton(
                    text = "로그아웃",
                    onClick = {
                        // logout() clears the login after its call; clearing it here first would
                        // send the call without the token, so the server kept the session.
                        Thread { PelvadorCloudApi(prefs).logout() }.start()
                        onLoggedOut()
                    },
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            } else {
                SecondaryActionButton(
                    text = "로그인",
                    onClick = onOpenLogin,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }

            Text("계측 환경", fontSize = 16.sp, modifier = Modifier.padding(top = 8.dp))
            Text(
                "마커 한 변(mm)만 맞추면 삼각대 거리는 계측 화면에서 자동 계산합니다. 아래 최소·최대는 한도(기본 1.5~6m, 집 2m 테스트 가능)입니다.",
                fontSize = 12.sp,
                color = Color.DarkGray,
                modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
            )

            Text("타격 방식 (현장 기본)", fontSize = 14.sp, modifier = Modifier.padding(bottom = 4.dp))
            Text(
                "1타씩: 신호마다 한 번 때림.  연속: 한 녹화에서 설정 횟수만큼만 인정.",
                fontSize = 11.sp,
                color = Color.DarkGray,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            Row(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
                // Same selection pattern as the remote modes: the codes "SINGLE" and "BURST" go to
                // prefs.strikeMode on save.
                listOf("SINGLE" to "1타씩", "BURST" to "연속").forEach { (mode, label) ->
                    Text(
                        label,
                        modifier = Modifier
                            .padding(end = 16.dp)
                            .selectable(selected = strikeMode == mode, onClick = { strikeMode = mode }),
                        color = if (strikeMode == mode) Color(0xFF1565C0) else Color.DarkGray,
                        fontSize = 14.sp,
                    )
                }
            }
            // KeyboardType.Number only picks the soft keyboard; pasted or other text is still
            // accepted, and save() does the enforcing.
            OutlinedTextField(
                value = targetBlows,
                onValueChange = { targetBlows = it },
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                label = { Text("연속 목표 타격 횟수") },
                supportingText = { Text("연속 녹화 1회마다 이 수만큼만 타격으로 쌓입니다 (1~12)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // Decimal input is allowed; save() accepts values from 0 to 300 seconds.
            OutlinedTextField(
                value = deadTime,
                onValueChange = { deadTime = it },
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                label = { Text("1타씩 무시 시간 (초)") },
                supportingText = { Text("한 범퍼 스트로크마다 1타로 센 뒤 이 시간만 재생 신호 무시. 0=끔") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )

            // save() rejects a marker side that is zero, negative or not a number.
            OutlinedTextField(
                value = markerMm,
                onValueChange = { markerMm = it },
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                label = { Text("마커 한 변 (mm)") },
                supportingText = { Text("현장 150 · 집 테스트는 138 또는 실제 로그에 적힌 값") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            // save() checks min and max only against each other, so both must be filled in to save
            // anything.
            OutlinedTextField(
                value = minDist,
                onValueChange = { minDist = it },
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                label = { Text("최소 거리 (m)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            OutlinedTextField(
                value = maxDist,
                onValueChange = { maxDist = it },
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                label = { Text("최대 거리 (m)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )

            // This is the only control that writes prefs. Edits live only in this screen's
            // remembered state, so leaving by the other buttons before saving drops them once the
            // screen leaves composition.
            PrimaryActionButton(
                text = "설정 저장",
                onClick = { save() },
            )
            SecondaryActionButton(
                text = "리모컨 (서버 START/STOP)",
                onClick = onOpenRemote,
                modifier = Modifier.padding(top = 8.dp),
            )
            SecondaryActionButton(
                text = "현장 촬영 가이드",
                onClick = onOpenFieldGuide,
                modifier = Modifier.padding(top = 8.dp),
            )
            SecondaryActionButton(
                text = "시뮬레이션 테스트실",
                onClick = onOpenSimulationLab,
                modifier = Modifier.padding(top = 8.dp),
            )
            SecondaryActionButton(
                text = "세션 입력",
                onClick = onOpenInput,
                modifier = Modifier.padding(top = 8.dp),
            )
            // The message stays until the next save, because editing a field does not clear it.
            savedMessage?.let {
                Text(it, color = Color(0xFF2E7D32), fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
            }
        }
    }
}
