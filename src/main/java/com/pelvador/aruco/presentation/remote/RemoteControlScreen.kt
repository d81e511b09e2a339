/*
 * Shows a remote-control screen that starts and stops measurement on a tripod phone over one of
 * three links: server, Bluetooth LE or Wi-Fi. The chosen link is kept both in Compose state and in
 * AppContainer.preferences, and it picks which panel is drawn. The server panel polls
 * PelvadorCloudApi for rigs, keeps the selected rig code in preferences, and sends START or STOP
 * only after a confirm dialog. The Bluetooth and Wi-Fi panels send directly through
 * MeasurementBleClient and MeasurementLanClient, with a local running flag that chooses the next
 * action. Each network or radio call runs on Dispatchers.IO, and its result is written back to
 * state on the composition scope.
 */
package com.pelvador.aruco.presentation.remote

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvador.aruco.di.AppContainer
import com.pelvador.aruco.presentation.components.ConfirmActionDialog
import com.pelvador.aruco.presentation.components.PrimaryActionButton
import com.pelvador.aruco.presentation.components.SecondaryActionButton
import com.pelvador.aruco.presentation.theme.SppaBackground
import com.pelvador.aruco.presentation.theme.SppaReportToolbar
import com.pelvador.aruco.remote.CloudRig
import com.pelvador.aruco.remote.PelvadorBle
import com.pelvador.aruco.remote.PelvadorBleDevice
import com.pelvador.aruco.remote.PelvadorCloudApi
import com.pelvador.aruco.remote.MeasurementBleClient
import com.pelvador.aruco.remote.MeasurementLanClient
import com.pelvador.aruco.remote.RemoteAction
import com.pelvador.aruco.remote.RemoteLinkMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The screen's root. Its only input is onBack, which the top bar's arrow button calls.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RemoteControlScreen(onBack: () -> Unit) {
    val prefs = AppContainer.preferences
    // The starting tab comes from the stored preference string through RemoteLinkMode.fromPref, so
    // reopening the screen restores the last link that was chosen.
    var mode by remember { mutableStateOf(RemoteLinkMode.fromPref(prefs.remoteLinkMode)) }

    Scaffold(containerColor = SppaBackground, topBar = { TopAppBar(title = { Text("원격 제어") }, navigationIcon = { TextButton(onBack) { Text("←") } }, colors = TopAppBarDefaults.topAppBarColors(containerColor = SppaReportToolbar)) }) { p ->
        Column(Modifier
            .fillMaxSize()
            .padding(p)
            .padding(20.dp)
            .verticalScroll(rememberScrollState())) {
            Text("촬영 기사·작업반장이 삼각대 폰을 건드리지 않고 시작합니다.", fontSize = 14.sp)
            Text(
                "기본은 서버입니다. 옆 호기·다른 업체 명령은 로그인 범위 밖이라 오지 않습니다.",
                modifier = Modifier.padding(top = 6.dp, bottom = 12.dp),
                color = Color.Gray, fontSize = 12.sp
            )

            // Builds one selectable label per link mode. The selected label is drawn bold and
            // blue, and the others are drawn in dark gray.
            Row(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
                listOf(
                    RemoteLinkMode.SERVER to "서버",
                    RemoteLinkMode.BLE to "블루투스",
                    RemoteLinkMode.WIFI to "Wi-Fi"
                ).forEach { (m, label) ->
                    Text(
                        label,
                        modifier = Modifier
                            .padding(end = 16.dp)
                            .selectable(selected = mode == m) {
                                // Sets the state and persists m.name together, so the next visit
                                // opens on the same tab.
                                mode = m
                                prefs.remoteLinkMode = m.name
                            },
                        color = if (mode == m) Color(0xFF1565C0) else Color.DarkGray,
                        fontSize = 15.sp,
                        fontWeight = if (mode == m) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }

            // Switching modes removes the old panel from composition. This discards its remembered
            // state, cancels its effects and runs any onDispose it has, such as stopping the
            // Bluetooth scan.
            when (mode) {
                RemoteLinkMode.SERVER -> ServerRemotePanel()
                RemoteLinkMode.BLE -> BleRemotePanel()
                RemoteLinkMode.WIFI -> WifiRemotePanel()
            }
        }
    }
}

/**
 * Gives a one-shot vibration of ms milliseconds at default amplitude, and returns without effect
 * if no Vibrator service is available. Callers use 70 ms on confirming START and 110 ms on a
 * successful START.
 */
private fun pulse(context: Context, ms: Long = 55) {
    val vib = context.getSystemService(Vibrator::class.java) ?: return
    vib.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
}

@Composable
private fun ServerRemotePanel() {
    val context = LocalContext.current
    val prefs = AppContainer.preferences
    // The API client is remembered, so one instance serves the panel for as long as it stays
    // composed.
    val api = remember { PelvadorCloudApi(prefs) }
    var rigs by remember { mutableStateOf<List<CloudRig>>(emptyList()) }
    // Starts from the persisted rig code. If no listed rig has that code, selected below stays
    // null and the buttons use their default labels.
    var rigId by remember { mutableStateOf(prefs.rigId) }
    var status by remember {
        mutableStateOf(if (prefs.isLoggedIn) "호기 목록을 불러오는 중…" else "먼저 로그인하세요.")
    }
    var sending by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf<RemoteAction?>(null) }
    val scope = rememberCoroutineScope()

    // Poll the rig list every 2 seconds while logged in.
    LaunchedEffect(Unit) {
        // When the user is not logged in, no polling happens and the status keeps its login
        // prompt.
        if (!prefs.isLoggedIn) return@LaunchedEffect
        // The loop ends only when the effect's coroutine is cancelled as the panel leaves
        // composition, and delay is where that cancellation takes hold. refresh launches its own
        // coroutine and returns at once, so the 2-second wait starts without waiting for the
        // request to finish.
        while (true) {
            refresh(scope, prefs, api, { rigs = it }, { status = it })
            kotlinx.coroutines.delay(2000)
        }
    }

    Text(
        "기사·반장은 앱 없이 폰 브라우저에서 서버 주소만 열어도 됩니다.",
        color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp)
    )
    Text(status, fontWeight = FontWeight.Medium, modifier = Modifier.padding(bottom = 8.dp))

    // This hint also shows before the first poll has returned, because rigs starts empty.
    if (rigs.isEmpty()) {
        Text(
            "온라인 호기가 없습니다. 삼각대 폰이 같은 업체로 로그인하고 계측 화면을 연 상태여야 합니다.",
            color = Color.Gray, fontSize = 12.sp
        )
    }
    // For example, a selected rig named 1호기 with code A1 that is online but not working becomes "●
    // 1호기 (A1)  ·  온라인".
    for (r in rigs) {
        val row = buildString {
            append(if (r.code == rigId) "● " else "○ ")
            append(r.name)
            append(" (")
            append(r.code)
            append(")  ·  ")
            append(
                when {
                    r.recording -> "녹화 중"
                    !r.working -> if (r.online) "온라인" else "대기"
                    else -> "작동 중"
                }
            )
        }
        Text(
            row,
            fontWeight = FontWeight.Bold,
            color = if (r.code == rigId) Color(0xFF1565C0) else Color.Black,
            fontSize = 16.sp,
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Tapping a row selects that rig for commands and persists its code.
                    rigId = r.code
                    prefs.rigId = r.code
                }
                .padding(vertical = 8.dp)
        )
        // A rig's message is shown only while that rig is online and the message is not blank.
        if (r.message.isNotBlank() && r.online) {
            Text(r.message, color = Color.Gray, fontSize = 12.sp)
        }
    }

    val selected = rigs.firstOrNull { it.code == rigId }
    // Here blocked only chooses the button label, checked in order: sending, then recording, then
    // working. For example, a selected rig that is working but not recording, with no send
    // pending, shows 작동 중.
    val blocked = sending || selected?.working == true || selected?.recording == true
    PrimaryActionButton(
        when {
            sending -> "작동 중…"
            selected?.recording == true -> "녹화 중"
            blocked -> "작동 중"
            else -> "측정 시작 (START)"
        },
        onClick = {
            if (!sending) confirm = RemoteAction.START
        },
        modifier = Modifier.padding(top = 16.dp)
    )

    SecondaryActionButton(
        "측정 종료 (STOP)",
        onClick = {
            if (!sending) confirm = RemoteAction.STOP
        },
        modifier = Modifier.padding(top = 8.dp)
    )
    SecondaryActionButton(
        "호기 새로고침",
        onClick = { refresh(scope, prefs, api, { rigs = it }, { status = it }) },
        modifier = Modifier.padding(top = 8.dp)
    )

    // The sending flag stops a second command while one is in flight. sending is cleared before
    // the follow-up refresh is launched. If that refresh succeeds, it overwrites the status set
    // here with the company and user line.
    fun doSend(action: RemoteAction) {
        if (sending) return
        sending = true
        scope.launch {
            // rigId is read at send time, so the command goes to whichever rig is selected when
            // the user confirms.
            val res = withContext(Dispatchers.IO) { api.sendCommand(rigId, action) }
            if (action == RemoteAction.START) {
                if (res.ok) pulse(context, 110)
                status = if (res.ok) "작동 중 · ${prefs.companyCode} ${rigId}" else res.message
            } else {
                status = if (res.ok) "STOP 전송" else res.message
            }
            sending = false
            refresh(scope, prefs, api, { rigs = it }, { status = it })
        }
    }

    (confirm)?.let { a ->
        val title = if (a == RemoteAction.START) "측정을 시작합니다" else "측정을 종료합니다"
        val msg = if (a == RemoteAction.START) "$rigId 카메라가 녹화를 시작합니다." else "$rigId 녹화를 멈춥니다."
        // The dialog shows while confirm holds an action. Confirming clears it, pulses for START,
        // then sends. Dismissing only clears it.
        ConfirmActionDialog(
            title = title,
            message = msg,
            confirmLabel = if (a == RemoteAction.START) "시작" else "종료",
            onConfirm = { confirm = null; if (a == RemoteAction.START) pulse(context, 70); doSend(a) },
            onDismiss = { confirm = null }
        )
    }
}

/**
 * Fetches the rig list on IO inside the given scope. On success it replaces the list and shows the
 * company name, or the company code when the name is blank, next to the login. On failure it keeps
 * the previous list and shows the error message.
 */
private fun refresh(
    scope: kotlinx.coroutines.CoroutineScope,
    prefs: com.pelvador.aruco.data.AppPreferences,
    api: PelvadorCloudApi,
    setRigs: (List<CloudRig>) -> Unit,
    setStatus: (String) -> Unit
) {
    scope.launch {
        val r = withContext(Dispatchers.IO) { api.listRigs() }
        if (r.ok) {
            setRigs(r.rigs)
            setStatus("${prefs.companyName.ifBlank { prefs.companyCode }} · ${prefs.userLogin}")
        } else setStatus(r.message)
    }
}

/**
 * The Bluetooth panel. On entry it makes sure permissions are granted and the adapter is on, then
 * scans for tripod phones, and each scan callback replaces devices with MeasurementBleClient's
 * current list.
 */
@Composable
private fun BleRemotePanel() {
    val context = LocalContext.current
    val prefs = AppContainer.preferences
    var pin by remember { mutableStateOf(prefs.remotePin) }
    var status by remember { mutableStateOf("옵션 · 가까운 거리만. 현장 기본은 서버입니다.") }
    var running by remember { mutableStateOf(false) }
    var devices by remember { mutableStateOf<List<PelvadorBleDevice>>(emptyList()) }
    var selectedAddr by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // The scan starts only if hasPermissions passes after the request. Otherwise nothing
        // happens and the status is left as it was.
        if (PelvadorBle.hasPermissions(context)) {
            MeasurementBleClient.startScan(context) { devices = MeasurementBleClient.devices() }
        }
    }
    val enableBt = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            MeasurementBleClient.startScan(context) { devices = MeasurementBleClient.devices() }
        }
    }

    // Each step runs in order, and the first step that is not satisfied launches a system prompt
    // and returns. The launcher callbacks then start the scan, but they do not set the searching
    // status. A null adapter skips the enable prompt and goes straight to scanning.
    fun ensureBtAndScan() {
        if (!PelvadorBle.hasPermissions(context)) {
            permLauncher.launch(PelvadorBle.PERMISSIONS)
            return
        }
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (adapter != null && !adapter.isEnabled) {
            enableBt.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            return
        }
        MeasurementBleClient.startScan(context) { devices = MeasurementBleClient.devices() }
        status = "삼각대 폰 검색 중…"
    }

    // This runs once when the panel enters composition. The DisposableEffect below stops the scan
    // when the panel leaves.
    LaunchedEffect(Unit) { ensureBtAndScan() }
    DisposableEffect(Unit) { onDispose { MeasurementBleClient.stopScan(context) } }

    Text(status, modifier = Modifier.padding(bottom = 8.dp))
    for (d in devices) {
        // A blank pinHint is shown as "Pelvador", followed by the signal strength.
        val bleLine = "${if (d.address == selectedAddr) "● " else "○ "}${d.pinHint.ifBlank { "Pelvador" }}  ·  ${d.rssi}"
        Text(
            bleLine,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    selectedAddr = d.address
                    busy = false
                    // Only a pinHint of exactly four characters fills the PIN field. For example,
                    // 4821 replaces the typed PIN, while a blank hint leaves it as it is.
                    if (d.pinHint.length == 4) pin = d.pinHint
                }
                .padding(vertical = 8.dp)
        )
    }
    OutlinedTextField(
        value = pin,
        onValueChange = { pin = it },
        label = { Text("연동 PIN (4자리)") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true
    )
    // The label follows running, which changes only after a successful send.
    val blePrimary = if (running) "STOP" else "START"
    PrimaryActionButton(
        blePrimary,
        onClick = {
            val addr = selectedAddr ?: return@PrimaryActionButton
            prefs.remotePin = pin.trim()
            scope.launch {
                busy = true
                val action = if (running) RemoteAction.STOP else RemoteAction.START
                val err = withContext(Dispatchers.IO) {
                    // The device address is the one selected when the button is pressed, and if no
                    // device is selected the press does nothing. The trimmed PIN is saved to
                    // preferences before it is sent.
                    MeasurementBleClient.sendBlocking(context, addr, pin.trim(), action)
                }
                // running flips only on success, so the next press sends the opposite action,
                // and after a failure the same action is sent again.
                if (err == null) running = !running
                if (action == RemoteAction.START && err == null) pulse(context, 110)
                busy = false
                status = if (err == null) "작동 중" else err
            }
        },
        modifier = Modifier.padding(top = 12.dp)
    )
}

@Composable
private fun WifiRemotePanel() {
    // The Wi-Fi panel. The host and PIN start from preferences, and each press saves their trimmed
    // values before sending over the local network.
    val prefs = AppContainer.preferences
    var host by remember { mutableStateOf(prefs.remoteHost) }
    var pin by remember { mutableStateOf(prefs.remotePin) }
    var status by remember { mutableStateOf("옵션 · 같은 Wi-Fi/핫스팟일 때만. 현장 기본은 서버입니다.") }
    var running by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    OutlinedTextField(
        value = host,
        onValueChange = { host = it },
        label = { Text("삼각대 폰 IP") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true
    )
    OutlinedTextField(
        value = pin,
        onValueChange = { pin = it },
        label = { Text("연동 PIN") },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        singleLine = true
    )
    Text(status, modifier = Modifier.padding(vertical = 12.dp))
    // The port is not passed to MeasurementLanClient.send here; this text only informs the user.
    Text("포트 17890", color = Color.Gray, fontSize = 12.sp)
    // After a successful START the label shows STOP. A failed send leaves the label as it was.
    val wifiPrimary = if (running) "STOP" else "START"
    PrimaryActionButton(
        wifiPrimary,
        onClick = {
            prefs.remoteHost = host.trim()
            prefs.remotePin = pin.trim()
            scope.launch {
                // The action comes from running at press time: START while idle, STOP after a
                // successful START.
                val action = if (running) RemoteAction.STOP else RemoteAction.START
                // The send runs on IO with the trimmed host and PIN, and a null result means the
                // send succeeded.
                val err = withContext(Dispatchers.IO) {
                    MeasurementLanClient.send(host.trim(), pin.trim(), action)
                }
                // running changes only on success, so after a failure the same action is sent again
                // on the next press.
                if (err == null) running = action == RemoteAction.START
                status = if (err == null) "작동 중" else err
            }
        }
    )
}
