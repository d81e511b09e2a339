/*
 * Shows the pile measurement screen: a camera preview or a picked video with a marker outline, a
 * live readout panel built from MeasurementViewModel.uiState, and the record, analyse and undo
 * controls below it. Camera, location and BLE permissions are requested through activity-result
 * launchers, and the camera is bound once the permission is granted and the session reports ready.
 * Outside local test mode, MeasurementRemoteHub is attached so remote commands can toggle
 * recording, and the hub's link text and PIN are pushed back into the view model. A pending blow
 * or burst in the state opens a confirmation dialog, and each analysisComplete emission is handed
 * to onMeasurementComplete.
 */
package com.pelvador.aruco.presentation.measurement

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.pelvador.aruco.di.AppContainer
import com.pelvador.aruco.domain.model.StrikeMode
import com.pelvador.aruco.presentation.components.ConfirmActionDialog
import com.pelvador.aruco.presentation.components.PrimaryActionButton
import com.pelvador.aruco.presentation.components.SecondaryActionButton
import com.pelvador.aruco.remote.PelvadorBle
import com.pelvador.aruco.remote.MeasurementRemoteHub
import com.pelvador.aruco.remote.RemoteAction
import com.pelvador.aruco.remote.RemoteLinkMode

/**
 * The lint suppression also covers the Bluetooth adapter query below, which is reached only after
 * PelvadorBle.hasPermissions returns true.
 */
@SuppressLint("MissingPermission")
@Suppress("LongMethod")
@Composable
fun MeasurementScreen(
    viewModel: MeasurementViewModel,
    onBack: () -> Unit,
    onMeasurementComplete: (sessionId: String, nextPileSessionId: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context and lifecycle owner are passed to bindCamera and to the resume observer, so both
    // follow the composition that hosts this screen.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val state by viewModel.uiState.collectAsState()
    // The start/stop and undo buttons only set these flags; the view model is called only when the
    // matching dialog at the end of this function is confirmed.
    var pendingToggle by remember { mutableStateOf(false) }
    var pendingUndo by remember { mutableStateOf(false) }
    // One PreviewView is remembered so the same instance goes to both the AndroidView factory and
    // bindCamera; a new view on each recomposition would detach the camera surface.
    val previewView = remember {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }

    // The initial value is read from the system once; after that, only the permission launcher
    // result changes it.
    var cameraGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }

    // The state keeps the selected clip as a String; null means camera mode.
    val videoUri = state.selectedVideoUri?.let { Uri.parse(it) }
    // Blow numbers start at 1: with three saved blows, the next one is 4.
    val nextBlowIndex = state.savedBlows.size + 1
    // The comparison uses >=, so with a target of 10 and 10 saved blows this is true, and both the
    // start button and the undo button are hidden.
    val allBlowsRecorded = state.savedBlows.size >= state.targetBlowCount

    val cameraPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            cameraGranted = granted
            // The camera is bound here straight away only if the session is ready; otherwise the
            // effect keyed on cameraGranted and sessionReady binds it later. A denial is reported
            // so that cameraPermissionDenied stops the effect from asking again.
            if (granted && state.sessionReady) viewModel.bindCamera(context, lifecycleOwner, previewView)
            else if (!granted) viewModel.onCameraPermissionDenied()
        }

    // This flag is a key of the hub DisposableEffect, so any change to it detaches and re-attaches
    // the remote hub.
    var blePermissionsGranted by remember { mutableStateOf(PelvadorBle.hasPermissions(context)) }

    val blePermissionsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // Permission state is re-read from PelvadorBle.hasPermissions instead of the result map, so
        // the flag reflects the whole PelvadorBle.PERMISSIONS set.
        blePermissionsGranted = PelvadorBle.hasPermissions(context)
    }

    // The result code of the enable-Bluetooth request is ignored; only the permission flag is read
    // again.
    val enableBluetoothLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            blePermissionsGranted = PelvadorBle.hasPermissions(context)
        }

    // A picked clip stands in for the camera until it is analysed or cleared; a cancelled pick
    // returns no Uri and changes nothing.
    val videoPickerLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let(viewModel::onVideoPicked)
        }

    // The location result is ignored; nothing on this screen reads whether it was granted.
    val locationPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    // Without the permission, and without a recorded denial, this asks again; that denial flag
    // keeps it from asking in a loop. With the permission but no ready session, nothing happens
    // until sessionReady changes and restarts the effect.
    LaunchedEffect(cameraGranted, state.sessionReady, state.cameraPermissionDenied) {
        when {
            !cameraGranted && !state.cameraPermissionDenied ->
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            cameraGranted && state.sessionReady ->
                viewModel.bindCamera(context, lifecycleOwner, previewView)
        }
    }

    // This runs once each time the screen enters composition and asks only when fine location is
    // not yet granted.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            locationPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }
    }

    // Keyed on the view model, the collector lives as long as the screen. A null nextPileSessionId
    // is passed on as an empty string.
    LaunchedEffect(viewModel) {
        viewModel.analysisComplete.collect { result ->
            onMeasurementComplete(result.sessionId, result.nextPileSessionId.orEmpty())
        }
    }

    // The link mode and local-test flag are read from preferences on every recomposition; the
    // effects below react only when these values change.
    val appPrefs = AppContainer.preferences
    val remoteLinkMode = RemoteLinkMode.fromPref(appPrefs.remoteLinkMode)
    val localTestMode = appPrefs.isLocalTest

    // BLE setup applies only to the BLE link mode outside local test. Permissions come first, and
    // the adapter is checked only once they are held. A null adapter skips the enable request. The
    // effect is keyed on remoteLinkMode alone, so a later permission grant does not rerun it.
    LaunchedEffect(remoteLinkMode) {
        if (!localTestMode && remoteLinkMode == RemoteLinkMode.BLE) {
            if (!PelvadorBle.hasPermissions(context)) {
                blePermissionsLauncher.launch(PelvadorBle.PERMISSIONS)
            } else {
                val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                if (adapter != null && !adapter.isEnabled) {
                    enableBluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                }
            }
        }
    }

    // refreshFieldSettings runs on every resume, including return from another activity such as
    // system settings.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.refreshFieldSettings()
            }
        }
        // A lifecycle that is already resumed sends ON_RESUME to a newly added observer, so the
        // settings are also refreshed right after this line.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer stops a replaced lifecycle owner from calling into this view
        // model.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // unbindCamera runs when this screen leaves composition, not on pause or when the app is
    // backgrounded.
    DisposableEffect(Unit) {
        onDispose { viewModel.unbindCamera() }
    }

    // Any change to link mode, BLE permission or local-test flag detaches the hub and attaches it
    // again. In local test mode the hub is never attached, so there is nothing to release.
    DisposableEffect(remoteLinkMode, blePermissionsGranted, localTestMode) {
        if (localTestMode) {
            onDispose { }
        } else {
        // Both callbacks read viewModel.uiState.value when they run, not the state captured at
        // composition, so a remote command sees the current recording flag.
        MeasurementRemoteHub.attach(
            context = context,
            onCommand = { ctx, action ->
                val recording = viewModel.uiState.value.isRecording
                // START는 정지 중일 때만, STOP은 녹화 중일 때만, TOGGLE은 항상 전환
                val shouldToggle = when (action) {
                    // For example, START while already recording gives false and the command is
                    // ignored.
                    RemoteAction.START -> !recording
                    RemoteAction.STOP -> recording
                    RemoteAction.TOGGLE -> true
                }
                if (shouldToggle) viewModel.toggleRecording(ctx, true)
            },
            status = {
                val status = viewModel.uiState.value
                MeasurementRemoteHub.RemoteStatus(
                    ready = status.environmentReady,
                    recording = status.isRecording,
                    message = status.statusMessage,
                    sessionId = status.sessionId
                )
            },
        )
        // The link text is chosen in order: the hub's statusLine, then its lastError, then a fixed
        // waiting message.
        fun publishEndpoint() {
            val link = when {
                MeasurementRemoteHub.statusLine.isNotBlank() ->
                    MeasurementRemoteHub.statusLine
                MeasurementRemoteHub.lastError.isNotBlank() ->
                    MeasurementRemoteHub.lastError
                else -> "리모컨 대기"
            }
            viewModel.publishRemoteEndpoint(
                linkStatus = link,
                pin = MeasurementRemoteHub.pin,
            )
        }
        // One publish runs at once and one more runs 1000 ms later on the main thread. A
        // statusLine, lastError or PIN set by the hub within that second is therefore shown too;
        // later changes are not published from here.
        publishEndpoint()
        val handler = Handler(Looper.getMainLooper())
        val delayedPublish = Runnable { publishEndpoint() }
        handler.postDelayed(delayedPublish, 1_000)
        // Leaving the screen also stops the hub, so its links and the volume keys are released.
        onDispose {
            // The delayed publish is cancelled first, so it cannot run after the hub has been
            // detached.
            handler.removeCallbacks(delayedPublish)
            MeasurementRemoteHub.detach()
        }
        }
    }

    // These are read once per recomposition and decide which confirmation dialogs are drawn.
    val pendingBlow = state.pendingBlow
    val anomalies = state.pendingAnomalies
    val burst = state.pendingBurst

    // The dialog stays up while pendingBlow is non-null. Each of its actions goes to the view
    // model, which must clear pendingBlow to close it.
    if (pendingBlow != null) {
        BlowConfirmDialog(
            draft = pendingBlow,
            anomalies = anomalies,
            onNetChange = viewModel::updatePendingNet,
            onCumulativeChange = viewModel::updatePendingCumulative,
            onReboundChange = viewModel::updatePendingRebound,
            onConfirmSave = viewModel::confirmPendingBlow,
            onDiscardRestrike = viewModel::dismissPendingBlow,
        )
    }

    // The burst dialog shows whenever the draft list is non-empty; confirm and dismiss depend on
    // the view model emptying it.
    if (burst.isNotEmpty()) {
        BurstConfirmDialog(
            drafts = burst,
            note = state.pendingBurstNote,
            onDraftChange = viewModel::updateBurstDraft,
            onConfirmSave = viewModel::confirmBurst,
            onDiscardRestrike = viewModel::dismissBurst,
        )
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = { MeasurementTopBar(state, onBack) },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives the preview all height the control column below does not use.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(Color.Black),
                contentAlignment = Alignment.TopStart,
            ) {
                // A picked clip shows only while not recording, so starting a recording switches
                // back to the live camera even if a clip is still selected. The permission message
                // comes next, and the live preview with its marker outline is the fallback.
                when {
                    videoUri != null && !state.isRecording -> VideoPreview(uri = videoUri)
                    state.cameraPermissionDenied -> {
                        Column(
                            modifier = Modifier.fillMaxSize().padding(24.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("카메라 권한이 필요합니다.", color = Color.White, fontWeight = FontWeight.Bold)
                            Text(
                                "설정 → 앱 → 샘플랩스 측정기 → 카메라 허용 후 다시 들어와 주세요.",
                                modifier = Modifier.padding(top = 8.dp),
                                color = Color.White.copy(alpha = 0.85f),
                                fontSize = 13.sp,
                            )
                        }
                    }
                    else -> {
                        // The factory returns the remembered previewView, the same instance handed
                        // to bindCamera.
                        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
                        MarkerRoiOverlay(
                            corners = state.overlayCorners,
                            imageWidth = state.overlayImageWidth,
                            imageHeight = state.overlayImageHeight,
                            arucoId = state.overlayMarkerId,
                        )
                    }
                }
                // The readout panel sits over the top-left of the preview at a fixed 220 dp width.
                Column(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(10.dp)
                        .background(Color(0xCC000000), RoundedCornerShape(6.dp))
                        .padding(8.dp)
                        .width(220.dp),
                ) {
                    Text(
                        text = if (state.markerDetected) "마커 OK" else "마커 없음",
                        color = if (state.markerDetected) Color(0xFF00E676) else Color(0xFFFFC107),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Each nullable reading shows "-" when absent; a side length of 123.456
                    // becomes "123.5 px".
                    Text(
                        text = "ID ${state.overlayMarkerId ?: "-"}  변 ${state.markerSidePx?.let { "%.1f px".format(it) } ?: "-"}",
                        color = Color.White,
                        fontSize = 11.sp,
                    )
                    Text(
                        text =
                            "거리 ${state.estimatedDistanceM?.let { "%.2f m".format(it) } ?: "-"}  " +
                                "mm/px ${state.liveMmPerPixel?.let { "%.3f".format(it) } ?: "-"}",
                        color = Color.White,
                        fontSize = 11.sp,
                    )
                    Text(
                        text =
                            "히트 ${state.consecutiveHits}  " +
                                "호모그래피 ${if (state.homographyCalibrated) "ON" else "OFF"}  " +
                                "안정 ${if (state.calibrationStable) "OK" else "-"}",
                        color = Color(0xFFB0BEC5),
                        fontSize = 11.sp,
                    )
                    // The delta uses a forced sign, so 0.5 shows as "+0.50".
                    Text(
                        text =
                            "Y ${state.liveYMm?.let { "%.2f mm".format(it) } ?: "-"}  " +
                                "Δ ${state.liveDeltaMm?.let { "%+.2f".format(it) } ?: "-"}  " +
                                "피크 ${state.livePeakMm?.let { "%.2f".format(it) } ?: "-"}",
                        color = Color(0xFF00E676),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text =
                            "프레임 ${state.liveTrackFrames}  " +
                                "인정 ${state.liveBlowDrafts.size}/${state.targetBlowCount}  " +
                                "버린노이즈 ${state.liveNoiseRejected}",
                        color = Color.White,
                        fontSize = 11.sp,
                    )
                    // A blank phase falls back to the waiting label. deadTimeSec is truncated, so
                    // 2.7 shows as 2s. The text turns amber while liveCooldownSec is above zero.
                    Text(
                        text = (state.livePhase.ifBlank { "대기" }) +
                            " · 무시 ${state.deadTimeSec.toInt()}s",
                        color = if (state.liveCooldownSec > 0) Color(0xFFFFC107) else Color(0xFF80D8FF),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The trace is drawn with its own min/max scaling, so it shows shape, not
                    // absolute millimetres.
                    LiveYSparkline(
                        samples = state.liveTrace,
                        modifier = Modifier
                            .padding(top = 6.dp)
                            .fillMaxWidth()
                            .height(56.dp),
                    )
                    // Each accepted live draft is shown as its blow number and netSetMm, separated
                    // by two spaces.
                    if (state.liveBlowDrafts.isNotEmpty()) {
                        Text(
                            text = state.liveBlowDrafts.joinToString("  ") { "${it.blowIndex}타 ${it.netSetMm}" },
                            modifier = Modifier.padding(top = 4.dp),
                            color = Color(0xFFFFF176),
                            fontSize = 11.sp,
                        )
                    }
                    Text(
                        text = state.statusMessage,
                        modifier = Modifier.padding(top = 4.dp),
                        color = Color(0xFFCFD8DC),
                        fontSize = 10.sp,
                    )
                    // The controller phone needs this link and its PIN to reach the hub.
                    if (state.remoteLinkStatus.isNotBlank()) {
                        Text(
                            text = state.remoteLinkStatus,
                            modifier = Modifier.padding(top = 4.dp),
                            color = Color(0xFF80D8FF),
                            fontSize = 11.sp,
                        )
                    }
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFF5F5F5))
                    .padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Saved blows and the live drafts are shown together, so drafts not yet confirmed
                // are visible next to the saved ones.
                SavedBlowsBar(
                    savedBlows = state.savedBlows,
                    blowCount = state.targetBlowCount,
                    nextIndex = nextBlowIndex,
                    pendingDrafts = state.liveBlowDrafts,
                )
                when {
                    // analysisProgress is treated as a percentage: 45 becomes 0.45 of the bar.
                    state.isAnalyzing -> {
                        LinearProgressIndicator(
                            progress = { state.analysisProgress / 100f },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp),
                        )
                    }
                    // Record and video controls appear only while no analysis runs and blows
                    // remain to be recorded.
                    !allBlowsRecorded -> {
                        // Besides canRecordNextBlow, stopping needs only an active recording.
                        // Starting also needs a detected marker or a ready environment.
                        PrimaryActionButton(
                            text = if (state.isRecording) "정지" else "시작",
                            onClick = { pendingToggle = true },
                            modifier = Modifier.padding(top = 8.dp),
                            enabled = viewModel.canRecordNextBlow() &&
                                (state.isRecording || state.markerDetected || state.environmentReady),
                        )
                        // A gallery clip can be analysed instead of a take; the labels match the
                        // status text that onVideoPicked sets.
                        if (videoUri != null && !state.isRecording) {
                            SecondaryActionButton(
                                text = if (state.strikeMode == StrikeMode.BURST) "이 영상 분석" else "이 타격 분석",
                                onClick = { viewModel.analyzeSelectedVideoForCurrentBlow(context) },
                                modifier = Modifier.padding(top = 8.dp),
                            )
                            SecondaryActionButton(
                                text = "카메라로 돌아가기",
                                onClick = viewModel::clearSelectedVideo,
                                modifier = Modifier.padding(top = 8.dp),
                            )
                        }
                        // The picker offers any video type and is disabled during recording, since
                        // a clip would not show until recording stops.
                        SecondaryActionButton(
                            text = "영상 선택",
                            onClick = { videoPickerLauncher.launch("video/*") },
                            modifier = Modifier.padding(top = 8.dp),
                            enabled = !state.isRecording,
                        )
                    }
                }
                // Undo needs at least one saved blow, an unfinished set and no blow waiting for
                // confirmation.
                if (state.savedBlows.isNotEmpty() && !allBlowsRecorded && state.pendingBlow == null) {
                    SecondaryActionButton(
                        text = "마지막 타 삭제",
                        onClick = { pendingUndo = true },
                        modifier = Modifier.padding(top = 8.dp),
                        enabled = !state.isRecording,
                    )
                }
                state.errorMessage?.let { message ->
                    Text(
                        text = message,
                        modifier = Modifier.padding(top = 8.dp),
                        color = Color.Red,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }

    // The dialog text follows the recording flag as read in this composition. The flag is cleared
    // before toggleRecording is called.
    if (pendingToggle) {
        val recording = state.isRecording
        ConfirmActionDialog(
            title = if (recording) "측정을 정지합니다" else "측정을 시작합니다",
            message = if (recording) "녹화를 멈춥니다." else "카메라 녹화를 시작합니다.",
            confirmLabel = if (recording) "정지" else "시작",
            onConfirm = {
                pendingToggle = false
                viewModel.toggleRecording(context)
            },
            onDismiss = { pendingToggle = false },
        )
    }

    // Confirming clears the flag first and then asks the view model to remove the last saved blow.
    if (pendingUndo) {
        ConfirmActionDialog(
            title = "마지막 타를 삭제합니다",
            message = "방금 기록한 타격 숫자를 지웁니다.",
            confirmLabel = "삭제",
            onConfirm = {
                pendingUndo = false
                viewModel.undoLastBlow()
            },
            onDismiss = { pendingUndo = false },
        )
    }
}

/**
 * TopAppBar is an experimental Material 3 API, which needs this opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MeasurementTopBar(state: MeasurementUiState, onBack: () -> Unit) {
    TopAppBar(
        title = { Text("말뚝 ${state.pileNumber} 측정") },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "뒤로가기")
            }
        },
    )
}

@Composable
private fun LiveYSparkline(samples: List<Float>, modifier: Modifier = Modifier) {
    Canvas(
        modifier = modifier.background(Color(0x33000000), RoundedCornerShape(4.dp)),
    ) {
        // A line needs two points; with fewer samples only the background is drawn.
        if (samples.size < 2) return@Canvas
        val min = samples.min()
        val max = samples.max()
        // The floor of 0.5 keeps flat traces from dividing by zero. For samples 10.0 and 10.2,
        // range is 0.5, so the trace spans 40% of the height.
        val range = (max - min).coerceAtLeast(0.5f)
        val path = Path()
        samples.forEachIndexed { index, value ->
            val x = size.width * index / (samples.size - 1).coerceAtLeast(1)
            // Canvas y grows downward, so the minimum sample is drawn at the bottom edge and
            // larger values higher up.
            val y = size.height - (value - min) / range * size.height
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, color = Color(0xFF00E676), style = Stroke(width = 2.5f))
        // The dot marks the newest sample at the right edge, at the same height where the path
        // ends.
        val lastY = size.height - (samples.last() - min) / range * size.height
        drawCircle(Color.White, radius = 4f, center = Offset(size.width, lastY))
    }
}
