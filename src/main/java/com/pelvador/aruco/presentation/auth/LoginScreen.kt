/*
 * Shows a login form and stores the rig and login settings in preferences. Company code and user
 * id start from the stored preferences, with fallbacks when blank, and the password lives only in
 * composition state. A tap first writes the fixed server URL and the rig id to preferences. Only
 * then does it build the API object from those preferences and run login off the main thread. On
 * success it overwrites the field defaults and calls onLoggedIn; on failure it shows the returned
 * message.
 */
package com.pelvador.aruco.presentation.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvador.aruco.data.AppPreferences
import com.pelvador.aruco.di.AppContainer
import com.pelvador.aruco.presentation.components.PrimaryActionButton
import com.pelvador.aruco.remote.PelvadorCloudApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Colors for the header background, the header caption and the scaffold background.
 */
private val Ink = Color(0xFF0B1220)
private val Gold = Color(0xFFC4A35A)
private val Paper = Color(0xFFF4F1EA)

@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    val prefs = AppContainer.preferences
    // remember reads the preference only when the screen first enters composition, so later
    // changes to the stored code are not picked up; a blank stored code starts as "HOAM".
    val company = remember { mutableStateOf(prefs.companyCode.ifBlank { "HOAM" }) }
    val userId = remember { mutableStateOf(prefs.userLogin.ifBlank { "camera" }) }
    val password = remember { mutableStateOf("") }
    // Unlike the other fields, the stored rig id is used as is, even when blank; the blank case is
    // handled on submit.
    val rigId = remember { mutableStateOf(prefs.rigId) }
    val message = remember { mutableStateOf("") }
    // Switches the button label and blocks repeat taps while a request is running.
    val loading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Scaffold(containerColor = Paper) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            Column(Modifier.fillMaxWidth().background(Ink).padding(24.dp)) {
                Text("ACME WORKS", color = Gold, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                Text("PDAM", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                Text("관입량 계측 · 7.0.3-test", color = Color(0xFF8B93A7), fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp))
                Text("서버 https://maker.example/pdam", color = Color(0xFF8B93A7), fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }
            Column(Modifier.padding(20.dp)) {
                OutlinedTextField(company.value, { company.value = it }, label = { Text("회사코드") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(userId.value, { userId.value = it }, label = { Text("사용자 아이디") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                OutlinedTextField(password.value, { password.value = it }, label = { Text("비밀번호") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                OutlinedTextField(rigId.value, { rigId.value = it }, label = { Text("리그 ID (RIG-1~4)") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                // Holds the failure text from the last login result and is shown only when not
                // blank.
                if (message.value.isNotBlank()) Text(message.value, color = Color(0xFF9B1C1C), fontSize = 13.sp, modifier = Modifier.padding(top = 12.dp))
                PrimaryActionButton(
                    if (loading.value) "접속 중" else "로그인",
                    {
                        // Ignores taps while loading, so this screen runs only one login call at a
                        // time.
                        if (!loading.value) {
                            prefs.serverUrl = "https://maker.example/pdam"   // 사용자 입력 불필요 (고정)
                            // For example, "  RIG-2 " is saved as "RIG-2" and a blank field as
                            // "RIG-1"; the value is saved even if the login then fails.
                            prefs.rigId = rigId.value.trim().ifBlank { "RIG-1" }
                            loading.value = true
                            scope.launch {
                                // The call blocks on the IO dispatcher, then resumes in the
                                // composition's scope, so the state writes below happen back on
                                // that scope; leaving the screen cancels the scope.
                                val result = withContext(Dispatchers.IO) {
                                    PelvadorCloudApi(prefs).login(company.value, userId.value, password.value)
                                }
                                // Cleared before the result is checked, so the button comes back
                                // on both success and failure.
                                loading.value = false
                                if (result.ok) {
                                    // Defaults are stored before onLoggedIn runs, so whatever the
                                    // callback opens reads them already set.
                                    applyFieldDefaults(prefs)
                                    onLoggedIn()
                                } else message.value = result.message
                            }
                        }
                    },
                    Modifier.padding(top = 20.dp)
                )
            }
        }
    }
}

// 로그인 성공 시 현장 기본값을 prefs에 덮어쓴다.
internal fun applyFieldDefaults(prefs: AppPreferences) {
    // Every successful login resets these five settings, which discards any value changed
    // elsewhere since the last login.
    prefs.markerSizeMm = 150.0
    prefs.strikeMode = "BURST"
    prefs.remoteLinkMode = "SERVER"
    prefs.targetBlowCount = 5
    prefs.deadTimeSec = 30.0
}
