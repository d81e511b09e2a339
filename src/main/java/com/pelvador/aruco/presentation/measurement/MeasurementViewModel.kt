/*
 * Drives one pile-driving measurement session on the camera screen. A loaded session, the stored
 * preferences and each analysed camera frame feed a single MeasurementUiState flow. Blows come
 * from one of three sources: the live marker trajectory gathered while recording, a single-blow
 * clip analysis, or a burst clip analysis. Each source produces editable draft rows that the
 * operator confirms; a confirmed blow is persisted to the session and to the pile work record.
 * When the saved count reaches the target, a report is built, stored and optionally uploaded, and
 * then a completion event is emitted. The camera must be bound only after the session has loaded,
 * because bindCamera returns early while the session is null.
 */
package com.pelvador.aruco.presentation.measurement

import android.content.Context
import android.net.Uri
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvador.aruco.camera.CameraManager
import com.pelvador.aruco.di.AppContainer
import com.pelvador.aruco.domain.anomaly.BlowAnomaly
import com.pelvador.aruco.domain.anomaly.BlowAnomalyChecker
import com.pelvador.aruco.domain.model.BlowResult
import com.pelvador.aruco.domain.model.MeasurementSession
import com.pelvador.aruco.domain.model.StrikeMode
import com.pelvador.aruco.domain.repository.MeasurementRepository
import com.pelvador.aruco.domain.usecase.AnalyzeBurstBlowsUseCase
import com.pelvador.aruco.domain.usecase.AnalyzeSingleBlowUseCase
import com.pelvador.aruco.domain.usecase.BuildPdmReportFromBlowsUseCase
import com.pelvador.aruco.engine.AutoEnvironmentCalibrator
import com.pelvador.aruco.engine.PileSetBlow
import com.pelvador.aruco.engine.PileSetEngine
import com.pelvador.aruco.vision.ArUcoFrameDetector
import com.pelvador.aruco.vision.LiveStrikeTracker
import com.pelvador.aruco.vision.MarkerFrameResult
import com.pelvador.aruco.vision.TrajectorySample
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the camera manager, the frame detector and the live tracker for one session id. All
 * UI-visible state lives in _uiState and is changed only through copy-based updates, so every
 * handler sees a consistent snapshot.
 */
class MeasurementViewModel(
    internal val repository: MeasurementRepository,
    internal val sessionId: String,
) : ViewModel() {

    /**
     * The preferences object is shared app-wide; its values are re-read on most calls, so a
     * settings change applies from the next frame or action.
     */
    internal val preferences = AppContainer.preferences
    private val locationProvider = AppContainer.locationProvider
    private val pileWorkRepository = AppContainer.pileWorkRepository
    /**
     * The distance bounds are read once, at construction, so later changes to minDistanceM or
     * maxDistanceM do not reach this use case.
     */
    internal val analyzeSingleBlow = AnalyzeSingleBlowUseCase(
        preferences.minDistanceM,
        preferences.maxDistanceM,
    )
    /**
     * The burst analyser takes the same construction-time distance bounds as analyzeSingleBlow.
     */
    internal val analyzeBurstBlows = AnalyzeBurstBlowsUseCase(
        preferences.minDistanceM,
        preferences.maxDistanceM,
    )
    private val buildReport = BuildPdmReportFromBlowsUseCase()

    /**
     * Internal so code in the same module can drive the state directly; the public view is the
     * read-only uiState below.
     */
    internal val _uiState = MutableStateFlow(MeasurementUiState(sessionId = sessionId))
    val uiState: StateFlow<MeasurementUiState> = _uiState.asStateFlow()

    /**
     * The camera manager and frameDetector stay null until bindCamera runs, and are set back to
     * null by unbindCamera; every use goes through ?. so calls made before binding do nothing.
     */
    private var cameraManager: CameraManager? = null
    private var frameDetector: ArUcoFrameDetector? = null
    private val autoEnv = AutoEnvironmentCalibrator()
    /**
     * Set once metering has been locked for the current ready period; recaptureCalibration and
     * bindCamera clear it so that the next ready frame locks metering again.
     */
    private var meteringLockedForEnv = false
    /**
     * Null until init finishes loading; persistBlow and undoLastBlow replace it with an updated
     * copy before each save.
     */
    internal var session: MeasurementSession? = null
    /**
     * The countdown coroutine that leads to startRecording; it is kept so that a stop or a second
     * start can cancel a pending countdown.
     */
    private var startJob: Job? = null
    private val liveTracker = LiveStrikeTracker()
    /**
     * Restored from the session, refreshed on ready frames and by clip analysis, and written back
     * with every saved blow and into the report.
     */
    internal var lastCameraDistanceM: Double? = null
    private var lastMmPerPixel: Double? = null

    /**
     * Has no replay and a one-slot buffer, so emit does not suspend while a collector is slow, but
     * the event is lost if nothing is collecting when it fires.
     */
    private val _analysisComplete = MutableSharedFlow<MeasurementCompleteEvent>(extraBufferCapacity = 1)
    val analysisComplete: SharedFlow<MeasurementCompleteEvent> = _analysisComplete.asSharedFlow()

    /**
     * Any value other than the exact BURST name, including an empty or unknown string, maps to
     * SINGLE.
     */
    private fun parseStrikeMode(raw: String): StrikeMode =
        if (raw == StrikeMode.BURST.name) StrikeMode.BURST else StrikeMode.SINGLE

    init {
        viewModelScope.launch {
            // The session loads asynchronously, so the first UI state has sessionReady false until
            // this finishes.
            session = repository.getSession(sessionId)
            val loaded = session
            if (loaded == null) {
                _uiState.update {
                    it.copy(
                        sessionReady = false,
                        errorMessage = "세션 정보를 찾을 수 없습니다.",
                    )
                }
                return@launch
            }
            // The target is clamped to 1..12: a stored 0 becomes 1 and a stored 20 becomes 12. The
            // same clamp is repeated wherever the target is read.
            val target = preferences.targetBlowCount.coerceIn(1, 12)
            lastCameraDistanceM = loaded.lastCameraDistanceM
            lastMmPerPixel = loaded.lastMmPerPixel
            _uiState.update {
                it.copy(
                    sessionReady = true,
                    savedBlows = loaded.savedBlows,
                    targetBlowCount = target,
                    strikeMode = parseStrikeMode(preferences.strikeMode),
                    mmScaleFactor = preferences.mmScaleFactor,
                    pileNumber = loaded.measurementParams.pileNumber,
                    pileId = loaded.pileId,
                    configuredMarkerSizeMm = effectiveMarkerMm(),
                    deadTimeSec = preferences.deadTimeSec,
                    statusMessage = progressMessage(
                        loaded.savedBlows.size,
                        target,
                        parseStrikeMode(preferences.strikeMode),
                        loaded.measurementParams.pileNumber,
                    ),
                )
            }
        }
    }

    fun refreshFieldSettings() {
        // Settings are not reloaded mid-recording or mid-analysis, so the running capture keeps
        // the mode and target it started with.
        if (_uiState.value.isRecording || _uiState.value.isAnalyzing) return
        val target = preferences.targetBlowCount.coerceIn(1, 12)
        _uiState.update {
            it.copy(
                strikeMode = parseStrikeMode(preferences.strikeMode),
                configuredMarkerSizeMm = effectiveMarkerMm(),
                deadTimeSec = preferences.deadTimeSec,
                targetBlowCount = target,
            )
        }
    }

    /**
     * A fresh engine is built on each call, so changes to the target or the dead time apply to the
     * next analysis. maxBlows caps the detected blows at the target count.
     */
    internal fun fieldEngine(): PileSetEngine {
        val target = preferences.targetBlowCount.coerceIn(1, 12)
        // The dead time is clamped to 0..300 s and converted to ms: 2.5 s becomes 2500 ms, and -1
        // s becomes 0.
        val deadTimeMs = (preferences.deadTimeSec.coerceIn(0.0, 300.0) * 1000).toLong()
        return PileSetEngine(
            minGapFrames = 30,
            settleVelocityMm = 0.10,
            maxBlows = target,
            minGapMs = deadTimeMs,
        )
    }

    /**
     * The printed marker size times the scale correction; for example 150 mm × 0.8 gives 120 mm.
     * The floor of 1 mm keeps the detector from receiving zero or a negative size.
     */
    internal fun effectiveMarkerMm(): Double =
        (preferences.markerSizeMm * preferences.mmScaleFactor).coerceAtLeast(1.0)

    internal fun progressMessage(
        saved: Int,
        target: Int,
        mode: StrikeMode = _uiState.value.strikeMode,
        pileNumber: String = _uiState.value.pileNumber,
    ): String {
        // Once the target is reached, the message announces report generation whatever the mode.
        if (saved >= target) {
            return "항타 ${target}회 저장 완료 · 보고서를 생성합니다."
        }
        // Only the BURST text uses remaining; SINGLE names the next blow instead. For example, 3
        // saved of 10 gives "4타" in SINGLE mode and "연속 7타" in BURST mode.
        val remaining = target - saved
        return when (mode) {
            StrikeMode.SINGLE ->
                "말뚝 $pileNumber · ${saved + 1}타: 신호 후 1회 타격 → 녹화 종료 → 소장 확인"
            StrikeMode.BURST ->
                "말뚝 $pileNumber · 연속 ${remaining}타: 녹화 시작 후 일정 간격으로 연속 타격 → 종료"
        }
    }

    fun setStrikeMode(mode: StrikeMode) {
        // Changing the mode is refused during recording or analysis, as in refreshFieldSettings.
        if (_uiState.value.isRecording || _uiState.value.isAnalyzing) return
        // The mode is persisted first, so a later refreshFieldSettings reads the same value back.
        preferences.strikeMode = mode.name
        _uiState.update { it.copy(strikeMode = mode, statusMessage = progressMessage(it.savedBlows.size, it.targetBlowCount, mode)) }
    }

    fun onActualDistanceChanged(value: String) {
        _uiState.update { it.copy(actualDistanceInput = value) }
    }

    fun applyDistanceCorrection() {
        // The input is the operator's measured camera-to-marker distance in metres, entered as
        // free text.
        val actual = _uiState.value.actualDistanceInput.toDoubleOrNull()
        val est = _uiState.value.estimatedDistanceM
        if (actual == null || actual <= 0) {
            _uiState.update { it.copy(errorMessage = "실측 거리(m)를 숫자로 입력해 주세요.") }
            return
        }
        // Correction needs a current estimate above 0.05 m, which exists only after a marker has
        // been detected; this also keeps the ratio below from dividing by zero or a tiny value.
        if (est == null || est <= 0.05) {
            _uiState.update { it.copy(errorMessage = "마커가 검출된 뒤 거리를 보정할 수 있습니다.") }
            return
        }
        // The correction compounds on the current factor: with factor 1.0, an estimate of 4.0 m
        // and a measured 5.0 m, the factor becomes 1.25. The result is clamped to 0.05..20.
        val newFactor = (preferences.mmScaleFactor * (actual / est)).coerceIn(0.05, 20.0)
        preferences.mmScaleFactor = newFactor
        // The detector is rebuilt so that it uses the new effectiveMarkerMm; the old detector
        // keeps the size it was built with.
        rebuildDetector()
        _uiState.update {
            it.copy(
                mmScaleFactor = newFactor,
                configuredMarkerSizeMm = effectiveMarkerMm(),
                statusMessage = "스케일 보정 ${(newFactor * 100).toInt()}% · 캘리브레이션을 다시 잡습니다.",
                errorMessage = null,
            )
        }
    }

    fun resetScaleCorrection() {
        // Only the correction factor is reset; the printed marker size stays as stored.
        preferences.mmScaleFactor = 1.0
        rebuildDetector()
        _uiState.update {
            it.copy(
                mmScaleFactor = 1.0,
                configuredMarkerSizeMm = effectiveMarkerMm(),
                statusMessage = "스케일 보정을 해제했습니다. 캘리브레이션을 다시 잡습니다.",
            )
        }
    }

    fun setPrintedMarkerMm(mm: Double) {
        // Sizes from 20 to 400 mm inclusive are accepted; anything else only sets an error and
        // changes nothing.
        if (mm < 20 || mm > 400) {
            _uiState.update { it.copy(errorMessage = "마커 한 변은 20~400mm로 입력하세요") }
            return
        }
        preferences.markerSizeMm = mm
        // A new physical size replaces the previous correction, so the factor returns to 1.0
        // before the detector is rebuilt.
        preferences.mmScaleFactor = 1.0
        rebuildDetector()
        // This runs after rebuildDetector, so the calibration reset is applied to the new
        // detector.
        recaptureCalibration()
        _uiState.update {
            it.copy(
                configuredMarkerSizeMm = effectiveMarkerMm(),
                mmScaleFactor = 1.0,
                statusMessage = "마커 한 변 ${mm.toInt()}mm로 다시 잡습니다",
                errorMessage = null,
            )
        }
    }

    /** 마커·캘리브레이션만 초기화 (카메라 바인드 유지) */
    fun recaptureCalibration() {
        // Unlike bindCamera, this keeps the current detector and camera binding and clears only
        // their calibration and the environment state.
        frameDetector?.resetCalibration()
        autoEnv.reset()
        meteringLockedForEnv = false
        _uiState.update {
            it.copy(
                homographyCalibrated = false,
                calibrationStable = false,
                consecutiveHits = 0,
                environmentReady = false,
                statusMessage = "환경 자동설정 다시 — 마커를 화면 중앙에 두세요. 거리는 앱이 계산합니다.",
            )
        }
    }

    /**
     * The old detector is released before the new one is created and handed to the camera manager.
     * With no camera bound, the new detector is only stored here.
     */
    private fun rebuildDetector() {
        frameDetector?.release()
        val detector = ArUcoFrameDetector(
            markerSizeMm = effectiveMarkerMm(),
            minDistanceM = preferences.minDistanceM,
            maxDistanceM = preferences.maxDistanceM,
        )
        frameDetector = detector
        // replaceFrameDetector swaps the detector on the running camera, so frames after this
        // point are analysed with the new marker size.
        cameraManager?.replaceFrameDetector(detector)
    }

    fun onCameraPermissionDenied() {
        _uiState.update {
            it.copy(
                statusMessage = "카메라 권한이 필요합니다",
                cameraReady = false,
                cameraPermissionDenied = true,
                errorMessage = "설정 → 앱 → 예시앱 → 카메라 허용",
            )
        }
    }

    /**
     * The method works as a full rebind: any earlier camera and detector are torn down first, so
     * calling it again does not leave two analysers running.
     */
    fun bindCamera(context: Context, lifecycleOwner: LifecycleOwner, previewView: PreviewView) {
        // The session has to be loaded first because the recording callbacks and the progress
        // texts depend on savedBlows and the session values.
        if (session == null) {
            _uiState.update { it.copy(statusMessage = "세션 로드 중… 카메라 연결 대기") }
            return
        }
        cameraManager?.unbind()
        frameDetector?.release()
        autoEnv.reset()
        meteringLockedForEnv = false
        val detector = ArUcoFrameDetector(
            markerSizeMm = effectiveMarkerMm(),
            minDistanceM = preferences.minDistanceM,
            maxDistanceM = preferences.maxDistanceM,
        )
        frameDetector = detector
        // Inside apply, the unqualified calls and isHardwareLocked resolve to the CameraManager
        // instance, which is the innermost receiver.
        cameraManager = CameraManager(context = context, lifecycleOwner = lifecycleOwner).apply {
            setRecordingListener(object : CameraManager.RecordingListener {
                override fun onRecordingStarted() {
                    // The tracker starts empty for each recording, so frames pushed in
                    // onFrameAnalyzed belong to this recording only.
                    liveTracker.begin()
                    val mode = _uiState.value.strikeMode
                    // The count of blows still to record, such as 10 target − 3 saved = 7, is
                    // shown only in BURST mode.
                    val remaining = _uiState.value.targetBlowCount - _uiState.value.savedBlows.size
                    _uiState.update {
                        it.copy(
                            isRecording = true,
                            liveTracking = true,
                            livePhase = "타격 대기",
                            statusMessage = if (mode == StrikeMode.BURST) "연속 ${remaining}타 · 마커 실시간 추적 중" else "${nextBlowIndex()}타 · 마커 실시간 추적 중",
                            liveTrackFrames = 0,
                            liveBlowDrafts = emptyList(),
                            liveDeltaMm = 0.0,
                            liveNoiseRejected = 0,
                            liveCooldownSec = 0,
                            liveLastBlowTMs = 0L,
                            liveTrace = emptyList(),
                            selectedVideoUri = null,
                        )
                    }
                }

                override fun onRecordingStopped(outputFile: File) {
                    // The recorded trajectory is the only input to the analysis; the video file is
                    // passed on but is not re-analysed by analyzeAfterRecording.
                    val trajectory = liveTracker.stop()
                    // The mode is read at stop time and passed on, so the result is presented in
                    // the mode that was active when the recording ended.
                    val mode = _uiState.value.strikeMode
                    _uiState.update {
                        it.copy(
                            isRecording = false,
                            liveTracking = false,
                            statusMessage = "타격 mm 확정 중 (영상 재분석 없음)",
                        )
                    }
                    analyzeAfterRecording(outputFile, trajectory, mode)
                }

                // Only the recording flags are reset here; the live tracker is not stopped on this
                // path.
                override fun onRecordingError(error: Throwable) {
                    _uiState.update {
                        it.copy(
                            isRecording = false,
                            errorMessage = error.message,
                            statusMessage = "녹화 오류",
                        )
                    }
                }
            })
            // The arguments, in order: the preview, the detector, a per-frame callback into
            // onFrameAnalyzed, a ready callback that records the hardware lock state, and an error
            // callback.
            bindCamera(
                previewView,
                detector,
                { frame -> onFrameAnalyzed(frame) },
                {
                    _uiState.update {
                        it.copy(
                            cameraReady = true,
                            hardwareLocked = isHardwareLocked,
                        )
                    }
                },
                { err ->
                    _uiState.update {
                        it.copy(
                            errorMessage = err.message,
                            statusMessage = "카메라 오류",
                        )
                    }
                },
            )
        }
    }

    /**
     * Runs for every analysed frame. It updates the environment state, feeds the live tracker
     * while recording, re-runs the blow engine on every third frame, and rebuilds the status text
     * from the result.
     */
    private fun onFrameAnalyzed(frame: MarkerFrameResult) {
        // The detector is read once into a local, so a rebuild during this frame cannot mix two
        // detectors.
        val detector = frameDetector
        val effectiveMm = effectiveMarkerMm()
        // The distance gate needs a marker of at least 100 mm and is off in local test mode. It
        // also gates the too-close warning.
        val applyDistanceGate = effectiveMm >= 100.0 && !preferences.isLocalTest

        val env = autoEnv.update(
            frame.detected,
            frame.detected,
            detector?.isCalibrated() == true,
            frame.distanceM,
            frame.mmPerPixel,
            cameraManager?.isHardwareLocked == true,
            applyDistanceGate,
        )

        // Metering is locked on the first ready frame only, to avoid re-issuing the lock on every
        // frame.
        if (env.ready && !meteringLockedForEnv) {
            cameraManager?.lockMetering()
            meteringLockedForEnv = true
        }

        // Distance and scale are taken only from ready frames, so the values saved with blows come
        // from a settled environment.
        if (env.ready) {
            lastCameraDistanceM = env.distanceM
            lastMmPerPixel = env.mmPerPixel
        }

        val recording = cameraManager?.isRecording() == true
        val prev = _uiState.value

        val liveDeltaMm = if (recording) {
            // The returned delta is null when the tracker cannot use the frame, which the status
            // shows as "놓침". The scale prefers the last ready value over the current frame's own
            // estimate.
            liveTracker.push(
                frame.centerMarkerMmY,
                frame.centerImagePx?.y,
                lastMmPerPixel ?: frame.mmPerPixel,
            )
        } else {
            null
        }
        // The full engine runs only while recording, once at least MIN_LIVE_FRAMES samples exist,
        // and then on every third sample: with 25 as the minimum, it runs at 27, 30, 33 and so on.
        val livePile = if (recording && liveTracker.size() >= MIN_LIVE_FRAMES && liveTracker.size() % 3 == 0) {
            fieldEngine().analyze(liveTracker.snapshot())
        } else {
            null
        }
        val draftsFromLive = livePile?.blows?.let { blows ->
            val remaining = (prev.targetBlowCount - prev.savedBlows.size).coerceAtLeast(0)
            draftsFromBlows(blows.take(remaining))
        }
        val nowMs = System.currentTimeMillis()
        val deadMs = (preferences.deadTimeSec * 1000).toLong()
        // A zero or negative lastBlowTMs from the engine keeps the previous timestamp, so the
        // cooldown is not cleared on frames that see no new blow.
        val liveBlowMs = when {
            livePile != null -> livePile.lastBlowTMs.takeIf { it > 0 } ?: prev.liveLastBlowTMs
            else -> prev.liveLastBlowTMs
        }
        // The cooldown is the time left after the last blow, truncated to whole seconds: a blow at
        // 10000, a dead time of 3000 and now 11200 gives 1800 ms, which is 1 s. It is never
        // negative.
        val deadRemainingSec = when {
            liveBlowMs <= 0L || deadMs <= 0L -> 0
            else -> ((liveBlowMs + deadMs - nowMs) / 1000L).toInt().coerceAtLeast(0)
        }
        // Takes up to the last 90 tracked values; the peak is the maximum minus the first of them,
        // so [0.0, 1.2, 3.5, 3.1] gives 3.5.
        val recentSinkage = if (recording) liveTracker.recentY(90) else emptyList()
        val liveLatestSinkageMm = if (recording) recentSinkage.lastOrNull() else null
        val cumulativeMm = recentSinkage.takeIf { it.isNotEmpty() }?.let { it.max() - it.first() }
        val blowIndexPreview = nextBlowIndex()
        val distanceText = distanceStr(env.distanceM)
        // tooFar is tested before tooClose, and the too-close text appears only when the distance
        // gate is on.
        val distanceStatus = when {
            !frame.detected -> "벽에 붙인 검은 격자(ArUco ID 0)가 화면에 들어오면 초록 테두리가 그 위에 겹쳐야 합니다."
            env.tooFar -> "자동 거리 $distanceText — 6m 한도 초과. 삼각대를 당기세요."
            env.tooClose && applyDistanceGate -> "자동 거리 $distanceText — 너무 가깝습니다. 1.5m 이상 떨어지세요."
            env.ready -> "준비됨 · $distanceText"
            else -> "마커 고정 중"
        }

        _uiState.update {
            it.copy(
                statusMessage = if (recording) {
                    // On frames without a new engine run, the previous drafts stay on screen
                    // rather than flickering to empty.
                    val drafts = draftsFromLive ?: prev.liveBlowDrafts
                    val blowsText = if (drafts.isEmpty()) {
                        "대기 · 미세진동 무시"
                    } else {
                        drafts.joinToString("  ") { d -> "${d.blowIndex}타 ${d.netSetMm}mm" }
                    }
                    // The format always shows a sign, so 1.25 shows as "+1.3" and -0.4 as "-0.4".
                    val nowText = liveDeltaMm?.let { v -> "%+.1f".format(v) } ?: "놓침"
                    "실시간 $blowsText · 지금 $nowText mm" +
                        (if (deadRemainingSec > 0) " · 쿨다운 ${deadRemainingSec}s" else "")
                } else {
                    when {
                        // While a clip is being analysed, the progress text set by the analysis is
                        // kept instead of being overwritten on every frame.
                        prev.isAnalyzing -> prev.statusMessage
                        prev.savedBlows.size >= prev.targetBlowCount -> "항타 저장 완료"
                        env.ready -> "${blowIndexPreview}타 준비"
                        env.tooFar -> "너무 멉니다"
                        frame.detected -> "마커 잡는 중"
                        else -> "마커 없음"
                    }
                },
                hardwareLocked = cameraManager?.isHardwareLocked == true,
                markerDetected = frame.detected,
                homographyCalibrated = detector?.isCalibrated() == true,
                calibrationStable = frame.calibrationStable,
                consecutiveHits = frame.consecutiveHits,
                estimatedDistanceM = env.distanceM,
                markerSidePx = frame.sideLengthPx,
                configuredMarkerSizeMm = effectiveMm,
                distanceCalibrationHint = distanceStatus,
                distanceInRange = env.distanceOk,
                environmentReady = env.ready,
                autoEnvTooFar = env.tooFar,
                autoEnvTooClose = env.tooClose,
                overlayCorners = frame.cornersImagePx?.map { p -> OverlayCorner(p.x.toFloat(), p.y.toFloat()) } ?: emptyList(),
                overlayImageWidth = frame.imageWidth,
                overlayImageHeight = frame.imageHeight,
                overlayMarkerId = frame.markerId,
                liveTracking = recording,
                liveDeltaMm = liveDeltaMm ?: prev.liveDeltaMm,
                liveTrackFrames = if (recording) liveTracker.size() else prev.liveTrackFrames,
                liveBlowDrafts = draftsFromLive ?: prev.liveBlowDrafts,
                liveYMm = liveLatestSinkageMm,
                livePeakMm = cumulativeMm,
                liveMmPerPixel = frame.mmPerPixel,
                livePhase = when {
                    // The phase text is frozen outside recording, so the countdown texts from
                    // toggleRecording stay visible. During recording the cooldown takes precedence
                    // over the engine's phase.
                    !recording -> prev.livePhase
                    deadRemainingSec > 0 -> "쿨다운 ${deadRemainingSec}s · 노이즈 무시"
                    livePile != null -> livePile.lastPhase?.takeIf { p -> p.isNotBlank() } ?: "타격 대기"
                    else -> "타격 대기"
                },
                liveNoiseRejected = livePile?.noiseRejected ?: prev.liveNoiseRejected,
                liveCooldownSec = deadRemainingSec,
                liveLastBlowTMs = liveBlowMs,
                liveTrace = recentSinkage.map { v -> v.toFloat() },
            )
        }
    }

    private fun distanceStr(d: Double?): String =
        d?.let { "%.1f m".format(it) } ?: "-"

    /**
     * Blow numbers are 1-based: with 3 saved blows, the next blow is 4.
     */
    internal fun nextBlowIndex(): Int = _uiState.value.savedBlows.size + 1

    /**
     * A new blow may start only below the target, with no single or burst draft waiting for
     * confirmation and no analysis running.
     */
    fun canRecordNextBlow(): Boolean {
        val state = _uiState.value
        return state.savedBlows.size < state.targetBlowCount &&
            state.pendingBlow == null &&
            state.pendingBurst.isEmpty() &&
            !state.isAnalyzing
    }

    /**
     * One entry point both starts and stops. When a recording is running it stops it; otherwise it
     * runs a countdown and then starts.
     */
    fun toggleRecording(context: Context, fromRemote: Boolean = false) {
        val manager = cameraManager ?: return
        if (manager.isRecording()) {
            // Cancelling first keeps a countdown still in flight from starting a recording after
            // this stop.
            startJob?.cancel()
            manager.stopRecording()
            return
        }
        if (!canRecordNextBlow()) return
        // Either a ready environment or a currently detected marker is enough to start.
        if (!_uiState.value.environmentReady && !_uiState.value.markerDetected) {
            _uiState.update { it.copy(statusMessage = "마커가 잡히면 시작하세요") }
            return
        }
        // A second start during the countdown cancels the first countdown and begins again, so
        // only one startRecording follows.
        startJob?.cancel()
        startJob = viewModelScope.launch {
            val strikeMode = _uiState.value.strikeMode
            if (strikeMode == StrikeMode.BURST) {
                val savedBeforeBurst = _uiState.value.savedBlows.size
                _uiState.update {
                    it.copy(
                        livePhase = "3… 신호 후 즉시 타격 시작",
                        liveCooldownSec = 3,
                        statusMessage = "3… 신호가 나오면 곧바로 연속 타격 (${it.targetBlowCount - savedBeforeBurst}타 목표)",
                    )
                }
                // The BURST countdown takes three 1 s steps, with liveCooldownSec mirroring 3, 2,
                // 1, 0 for the UI. SINGLE waits only 500 ms.
                delay(1_000L)
                _uiState.update { it.copy(livePhase = "2…", liveCooldownSec = 2) }
                delay(1_000L)
                _uiState.update { it.copy(livePhase = "1…", liveCooldownSec = 1) }
                delay(1_000L)
                _uiState.update { it.copy(livePhase = "신호! 즉시 연속 타격", liveCooldownSec = 0) }
            } else {
                val blow = nextBlowIndex()
                _uiState.update {
                    it.copy(livePhase = "${blow}타 신호 대기 중", statusMessage = "신호가 나오면 1회 타격하세요")
                }
                delay(500)
            }
            // The blow index is read again after the delay, so the file name matches the blow
            // count at the moment recording starts.
            manager.startRecording(createVideoOutputFile(context, nextBlowIndex()))
        }
    }

    fun publishRemoteEndpoint(linkStatus: String, pin: String) {
        _uiState.update { it.copy(remoteLinkStatus = linkStatus, remotePin = pin) }
    }

    /**
     * Only the URI is stored here; analysis waits until analyzeSelectedVideoForCurrentBlow is
     * called.
     */
    fun onVideoPicked(uri: Uri) {
        if (!canRecordNextBlow()) return
        if (_uiState.value.strikeMode == StrikeMode.BURST) {
            _uiState.update { it.copy(selectedVideoUri = uri.toString(), statusMessage = "연속 타격 영상 선택됨 · [이 영상 분석]") }
            return
        }
        val blow = nextBlowIndex()
        _uiState.update { it.copy(selectedVideoUri = uri.toString(), statusMessage = "${blow}타 영상 선택됨 · [이 타격 분석]") }
    }

    fun clearSelectedVideo() {
        _uiState.update { it.copy(selectedVideoUri = null) }
    }

    /**
     * Turns the trajectory of a finished recording into drafts. The engine runs off the main
     * thread, and the result is capped to the blows still needed.
     */
    private fun analyzeAfterRecording(
        videoFile: File,
        liveSamples: List<TrajectorySample>,
        mode: StrikeMode,
    ) {
        viewModelScope.launch {
            try {
                val live = withContext(Dispatchers.Default) { fieldEngine().analyze(liveSamples) }
                val remaining = (_uiState.value.targetBlowCount - _uiState.value.savedBlows.size)
                    .coerceAtLeast(0)
                val blows = live.blows.take(remaining)
                // With no detected blow, nothing reaches presentLiveBlows, which is what lets its
                // SINGLE path take drafts.first().
                if (blows.isEmpty()) {
                    _uiState.update { it.copy(statusMessage = "타격 감지 실패 · 다시 녹화해 주세요") }
                    return@launch
                }
                presentLiveBlows(blows, mode)
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = e.message, statusMessage = "분석 실패 · 다시 시도하세요") }
            }
        }
    }

    /**
     * Numbers drafts from the next blow index and carries the cumulative set from the last saved
     * blow: with a last cumulative of 12.0 and nets of 3.2 and 2.9, the cumulatives are 15.2 and
     * 18.1. Values are formatted to one decimal.
     */
    private fun draftsFromBlows(blows: List<PileSetBlow>): List<PendingBlowDraft> {
        val startIndex = nextBlowIndex()
        var cumulative = _uiState.value.savedBlows.lastOrNull()?.cumulativeSetMm ?: 0.0
        return blows.mapIndexed { idx, blow ->
            cumulative += blow.netSetMm
            PendingBlowDraft(
                blowIndex = startIndex + idx,
                netSetMm = "%.1f".format(blow.netSetMm),
                cumulativeSetMm = "%.1f".format(cumulative),
                reboundMm = "%.1f".format(blow.reboundMm),
            )
        }
    }

    /**
     * BURST keeps every draft for batch confirmation; SINGLE keeps only the first draft and checks
     * it for anomalies right away.
     */
    internal fun presentLiveBlows(blows: List<PileSetBlow>, mode: StrikeMode) {
        val drafts = draftsFromBlows(blows)
        if (mode == StrikeMode.BURST) {
            val remaining = _uiState.value.targetBlowCount - _uiState.value.savedBlows.size
            val status = if (drafts.size < remaining) {
                "실시간 ${drafts.size}타 검출 (목표 ${remaining}타). 소장 확인 후 저장하세요."
            } else {
                "실시간 ${drafts.size}타 검출 · 소장 확인 후 일괄 저장"
            }
            _uiState.update {
                it.copy(
                    statusMessage = status,
                    isAnalyzing = false,
                    pendingBurst = drafts,
                    pendingBurstNote = status,
                )
            }
            return
        }
        val draft = drafts.first()
        val net = draft.netSetMm.toDoubleOrNull() ?: 0.0
        // A missing or non-numeric limit falls back to 4.0 mm; the same fallback is used in every
        // anomaly check and in standardSetMm.
        val limit = session?.measurementParams?.targetLimitMm?.toDoubleOrNull() ?: 4.0
        _uiState.update {
            it.copy(
                statusMessage = "${draft.blowIndex}타 실시간 분석 완료 · 소장 확인 후 저장",
                isAnalyzing = false,
                pendingBlow = draft,
                pendingAnomalies = BlowAnomalyChecker.check(net, limit, draft.reboundMm.toDoubleOrNull()),
            )
        }
    }

    /**
     * The mode is read when analysis starts, not when the video was picked, so a mode change in
     * between decides which analyser runs.
     */
    fun analyzeSelectedVideoForCurrentBlow(context: Context) {
        val uri = _uiState.value.selectedVideoUri ?: return
        viewModelScope.launch {
            try {
                // The content URI is copied into a cache file first because both clip analysers
                // take a File.
                val file = copyUriToCache(context, Uri.parse(uri))
                if (_uiState.value.strikeMode == StrikeMode.BURST) {
                    analyzeBurstClip(file)
                } else {
                    analyzeOneBlowClip(file)
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = e.message, statusMessage = "영상 불러오기 실패") }
            }
        }
    }

    /**
     * The blow index is captured before launching, so progress texts and the draft all use the
     * index from the time of the call.
     */
    internal fun analyzeOneBlowClip(videoFile: File) {
        val baseSession = session ?: return
        val blowIndex = nextBlowIndex()
        if (blowIndex > _uiState.value.targetBlowCount) return

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isAnalyzing = true,
                    analysisProgress = 0,
                    errorMessage = null,
                )
            }
            try {
                val savedBlows = _uiState.value.savedBlows
                // Progress callbacks arrive from the background dispatcher;
                // MutableStateFlow.update is atomic, so the concurrent updates from frames and
                // progress do not lose each other.
                val clip = withContext(Dispatchers.Default) {
                    analyzeSingleBlow.execute(
                        videoFile = videoFile,
                        markerSizeMm = effectiveMarkerMm(),
                        blowIndex = blowIndex,
                        priorBlows = savedBlows,
                        onProgress = { pct ->
                            _uiState.update {
                                it.copy(
                                    analysisProgress = pct,
                                    statusMessage = "${blowIndex}타 분석 중 $pct%",
                                )
                            }
                        },
                    )
                }
                // The scale and distance from the clip replace the live values and are saved with
                // the next persisted blow.
                lastCameraDistanceM = clip.estimatedDistanceM
                lastMmPerPixel = clip.mmPerPixel

                val target = baseSession.measurementParams.targetLimitMm.toDoubleOrNull() ?: 4.0
                val draft = PendingBlowDraft(
                    blowIndex = clip.blowIndex,
                    netSetMm = "%.1f".format(clip.netSetMm),
                    cumulativeSetMm = "%.1f".format(clip.cumulativeSetMm),
                    reboundMm = clip.reboundMm?.let { "%.1f".format(it) } ?: "",
                )
                val anomalies = BlowAnomalyChecker.check(
                    clip.netSetMm,
                    target,
                    clip.reboundMm,
                )

                _uiState.update {
                    it.copy(
                        isAnalyzing = false,
                        analysisProgress = 100,
                        statusMessage = "${clip.blowIndex}타 분석 완료 · 소장 확인 후 저장",
                        selectedVideoUri = null,
                        pendingBlow = draft,
                        pendingAnomalies = anomalies,
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isAnalyzing = false,
                        statusMessage = "분석 실패 · 다시 녹화해 주세요",
                        errorMessage = e.message,
                    )
                }
            }
        }
    }

    /**
     * Works like analyzeOneBlowClip, but asks the analyser for the remaining count and continues
     * the cumulative set from the last saved blow.
     */
    internal fun analyzeBurstClip(videoFile: File) {
        if (session == null) return
        val targetRemaining = _uiState.value.targetBlowCount - _uiState.value.savedBlows.size
        if (targetRemaining <= 0) return

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isAnalyzing = true,
                    analysisProgress = 0,
                    errorMessage = null,
                )
            }
            try {
                val savedBlows = _uiState.value.savedBlows
                val clip = withContext(Dispatchers.Default) {
                    analyzeBurstBlows.execute(
                        videoFile = videoFile,
                        markerSizeMm = effectiveMarkerMm(),
                        expectedCount = targetRemaining,
                        startBlowIndex = nextBlowIndex(),
                        priorCumulativeMm = savedBlows.lastOrNull()?.cumulativeSetMm ?: 0.0,
                        onProgress = { pct ->
                            _uiState.update {
                                it.copy(analysisProgress = pct, statusMessage = "연속 타격 분석 중 $pct%")
                            }
                        },
                    )
                }
                lastCameraDistanceM = clip.estimatedDistanceM
                lastMmPerPixel = clip.mmPerPixel

                val drafts = clip.blows.map { blow ->
                    PendingBlowDraft(
                        blowIndex = blow.blowIndex,
                        netSetMm = "%.1f".format(blow.netSetMm),
                        cumulativeSetMm = "%.1f".format(blow.cumulativeSetMm),
                        reboundMm = blow.reboundMm?.let { "%.1f".format(it) } ?: "",
                    )
                }
                // The result is graded three ways: none found, fewer than the remaining target, or
                // the full count. The same text is kept in pendingBurstNote.
                val status = when {
                    drafts.isEmpty() -> "연속 타격이 검출되지 않았습니다. 재녹화하거나 값을 직접 입력해 주세요."
                    drafts.size < targetRemaining -> "${drafts.size}타만 검출됨 (목표 ${targetRemaining}타). 소장 확인 후 저장하거나 재측정하세요."
                    else -> "${drafts.size}타 검출 · 소장 확인 후 일괄 저장"
                }
                _uiState.update {
                    it.copy(
                        isAnalyzing = false,
                        analysisProgress = 100,
                        statusMessage = status,
                        selectedVideoUri = null,
                        pendingBurst = drafts,
                        pendingBurstNote = status,
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isAnalyzing = false,
                        statusMessage = "연속 분석 실패 · 다시 녹화해 주세요",
                        errorMessage = e.message,
                    )
                }
            }
        }
    }

    /**
     * Replaces the three text fields of the draft with a matching blowIndex; an unknown index
     * leaves the list unchanged. Cumulatives of later drafts are not recomputed.
     */
    fun updateBurstDraft(blowIndex: Int, netSetMm: String, cumulativeSetMm: String, reboundMm: String) {
        _uiState.update { state ->
            state.copy(
                pendingBurst = state.pendingBurst.map { draft ->
                    if (draft.blowIndex != blowIndex) draft
                    else draft.copy(
                        netSetMm = netSetMm,
                        cumulativeSetMm = cumulativeSetMm,
                        reboundMm = reboundMm,
                    )
                },
            )
        }
    }

    /**
     * Discards only the burst drafts; a pending single draft is untouched.
     */
    fun dismissBurst() {
        _uiState.update {
            it.copy(
                pendingBurst = emptyList(),
                pendingBurstNote = null,
                statusMessage = progressMessage(it.savedBlows.size, it.targetBlowCount),
            )
        }
    }

    fun confirmBurst() {
        val drafts = _uiState.value.pendingBurst
        if (drafts.isEmpty()) {
            _uiState.update { it.copy(errorMessage = "저장할 타격이 없습니다.") }
            return
        }
        // map is inline, so the return on an invalid row exits confirmBurst itself, and no blow
        // from the batch is saved when any row is non-numeric.
        val blows = drafts.map { draft ->
            val net = draft.netSetMm.toDoubleOrNull()
            val cum = draft.cumulativeSetMm.toDoubleOrNull()
            if (net == null || cum == null) {
                _uiState.update { it.copy(errorMessage = "${draft.blowIndex}타 관입량을 숫자로 입력해 주세요.") }
                return
            }
            BlowResult(
                blowIndex = draft.blowIndex,
                netSetMm = net,
                cumulativeSetMm = cum,
                reboundMm = draft.reboundMm.trim().takeIf { it.isNotEmpty() }?.toDoubleOrNull(),
            )
        }

        viewModelScope.launch {
            _uiState.update {
                // The drafts are cleared before saving, so a second confirm finds an empty list
                // and stops at the check above.
                it.copy(pendingBurst = emptyList(), pendingBurstNote = null)
            }
            val target = session?.measurementParams?.targetLimitMm?.toDoubleOrNull() ?: 4.0
            // Blows are persisted one after another in one coroutine; each persistBlow appends to
            // the saved list left by the previous one, and the call that reaches the target also
            // runs finalizeReport.
            blows.forEach { blow ->
                val anomalies = BlowAnomalyChecker.check(blow.netSetMm, target, blow.reboundMm)
                persistBlow(blow, anomalies)
            }
        }
    }

    /**
     * Keeps the cumulative in step with the net: with a last saved cumulative of 12.0, input "3.4"
     * gives "15.4". Input that is not a number keeps the old cumulative and the old anomalies,
     * while the raw text is still stored.
     */
    fun updatePendingNet(value: String) {
        val draft = _uiState.value.pendingBlow ?: return
        val prevCum = _uiState.value.savedBlows.lastOrNull()?.cumulativeSetMm ?: 0.0
        val net = value.toDoubleOrNull()
        val cum = net?.let { prevCum + it }?.let { "%.1f".format(it) } ?: draft.cumulativeSetMm
        val target = session?.measurementParams?.targetLimitMm?.toDoubleOrNull() ?: 4.0
        val anomalies = net?.let {
            BlowAnomalyChecker.check(it, target, draft.reboundMm.trim().takeIf { s -> s.isNotEmpty() }?.toDoubleOrNull())
        } ?: _uiState.value.pendingAnomalies
        _uiState.update {
            it.copy(
                pendingBlow = draft.copy(netSetMm = value, cumulativeSetMm = cum),
                pendingAnomalies = anomalies,
            )
        }
    }

    /**
     * Editing the cumulative or the rebound does not re-run the anomaly check; only a net edit
     * does.
     */
    fun updatePendingCumulative(value: String) {
        val draft = _uiState.value.pendingBlow ?: return
        _uiState.update { it.copy(pendingBlow = draft.copy(cumulativeSetMm = value)) }
    }

    fun updatePendingRebound(value: String) {
        val draft = _uiState.value.pendingBlow ?: return
        _uiState.update { it.copy(pendingBlow = draft.copy(reboundMm = value)) }
    }

    /**
     * Clears both single and burst drafts together, so any pending confirmation is abandoned.
     */
    fun dismissPendingBlow() {
        _uiState.update {
            it.copy(
                pendingBlow = null,
                pendingAnomalies = emptyList(),
                pendingBurst = emptyList(),
                pendingBurstNote = null,
                statusMessage = progressMessage(it.savedBlows.size, it.targetBlowCount),
            )
        }
    }

    fun confirmPendingBlow() {
        val draft = _uiState.value.pendingBlow ?: return
        val net = draft.netSetMm.toDoubleOrNull()
        val cum = draft.cumulativeSetMm.toDoubleOrNull()
        if (net == null || cum == null) {
            _uiState.update { it.copy(errorMessage = "관입량을 숫자로 입력해 주세요.") }
            return
        }
        val blow = BlowResult(
            blowIndex = draft.blowIndex,
            netSetMm = net,
            cumulativeSetMm = cum,
            reboundMm = draft.reboundMm.trim().takeIf { it.isNotEmpty() }?.toDoubleOrNull(),
        )
        // The anomalies shown to the operator are the ones saved, as last computed by analysis or
        // by updatePendingNet.
        val anomalies = _uiState.value.pendingAnomalies
        // The draft is taken at once, so a second tap while this save is suspended finds none and
        // the blow is stored only once.
        _uiState.update { it.copy(pendingBlow = null) }
        viewModelScope.launch {
            persistBlow(blow, anomalies)
        }
    }

    /**
     * Appends to the currently saved blows, saves the session together with the camera scale,
     * records the strike on the pile when the session has one, and then updates the UI. Reaching
     * the target runs the report in the same coroutine.
     */
    private suspend fun persistBlow(blow: BlowResult, anomalies: List<BlowAnomaly>) {
        val baseSession = session ?: return
        val updated = _uiState.value.savedBlows + blow
        session = baseSession.copy(
            savedBlows = updated,
            lastCameraDistanceM = lastCameraDistanceM,
            lastMmPerPixel = lastMmPerPixel,
        )
        // The session is saved before the pile strike, so the session holds the blow even if the
        // pile write fails.
        repository.saveSession(session!!)

        // Anomaly codes are joined with commas; an empty list yields a blank string, which becomes
        // null.
        baseSession.pileId?.let { pileId ->
            pileWorkRepository.persistStrike(
                pileId,
                baseSession.id,
                blow,
                null,
                anomalies.joinToString(",") { it.code.name }.takeIf { it.isNotBlank() },
            )
        }

        val target = _uiState.value.targetBlowCount
        _uiState.update {
            it.copy(
                savedBlows = updated,
                pendingBlow = null,
                pendingAnomalies = emptyList(),
                errorMessage = null,
                statusMessage = progressMessage(updated.size, target),
            )
        }

        // With target 10, this fires when the tenth blow is saved.
        if (updated.size >= target) {
            finalizeReport(updated)
        }
    }

    fun undoLastBlow() {
        // The list is captured before launching; both the session and the UI drop the last element
        // of this same snapshot.
        val current = _uiState.value.savedBlows
        if (current.isEmpty()) return
        viewModelScope.launch {
            val baseSession = session ?: return@launch
            // Only the session's blow list changes; the saved camera distance and scale stay as
            // they were.
            session = baseSession.copy(savedBlows = current.dropLast(1))
            repository.saveSession(session!!)
            baseSession.pileId?.let { pileId ->
                pileWorkRepository.undoLastStrike(pileId, baseSession.id)
            }
            _uiState.update {
                it.copy(
                    savedBlows = current.dropLast(1),
                    statusMessage = progressMessage(current.size - 1, it.targetBlowCount),
                )
            }
        }
    }

    /**
     * The report is saved locally before any upload, and again after an upload whose result is ok,
     * both times as a real measurement (isSimulation false). Upload failures are swallowed, so the
     * report stays local and the flow still completes.
     */
    private suspend fun finalizeReport(blows: List<BlowResult>) {
        // Runs inside persistBlow's coroutine with isAnalyzing set, so canRecordNextBlow stays
        // false while the report is built.
        val baseSession = session ?: return
        _uiState.update { it.copy(isAnalyzing = true, statusMessage = "PDM 보고서 생성 중…") }
        try {
            // Location is fetched on the IO dispatcher; a null result leaves the report's
            // coordinates null.
            val gps = withContext(Dispatchers.IO) { locationProvider.getCurrentLocation() }
            val report = buildReport.execute(
                blows = blows,
                projectInfo = baseSession.projectInfo,
                measurementParams = baseSession.measurementParams,
                gpsLatitude = gps?.latitude,
                gpsLongitude = gps?.longitude,
                cameraDistanceM = lastCameraDistanceM,
                mmPerPixel = lastMmPerPixel,
            )
            repository.saveReport(report, sessionId, false)

            // Upload is attempted only outside local test mode and when an auth token is set.
            if (!preferences.isLocalTest && preferences.authToken.isNotBlank()) {
                withContext(Dispatchers.IO) {
                    try {
                        if (uploadFinalReport(baseSession, report, blows).ok) {
                            repository.saveReport(report, sessionId, false)
                        }
                    } catch (_: Exception) {
                    }
                }
            }

            // The pile is marked complete after the local save, whether or not any upload took
            // place.
            baseSession.pileId?.let { pileWorkRepository.markPileCompleted(it) }

            // isAnalyzing is cleared before the event, so the state is final when observers react
            // to it.
            _uiState.update { it.copy(isAnalyzing = false) }
            _analysisComplete.emit(
                MeasurementCompleteEvent(
                    sessionId = sessionId,
                    nextPileSessionId = null,
                ),
            )
        } catch (e: Exception) {
            _uiState.update {
                it.copy(isAnalyzing = false, errorMessage = e.message ?: "보고서 생성 실패")
            }
        }
    }

    /**
     * A null stream from the content resolver becomes an exception, which the caller shows as a
     * load failure.
     */
    private suspend fun copyUriToCache(context: Context, uri: Uri): File = withContext(Dispatchers.IO) {
        val input = context.contentResolver.openInputStream(uri)
            ?: error("영상을 열 수 없습니다")
        // The millisecond timestamp in the name gives each pick its own cache file.
        val out = File(context.cacheDir, "gallery_${System.currentTimeMillis()}.mp4")
        // Both streams are closed by use, even when the copy throws.
        input.use { stream ->
            out.outputStream().use { stream.copyTo(it) }
        }
        out
    }

    /**
     * The references are nulled after release, so later rebuilds and frame handling skip the
     * released objects.
     */
    fun unbindCamera() {
        cameraManager?.unbind()
        cameraManager = null
        frameDetector?.release()
        frameDetector = null
    }

    /**
     * Tearing down the camera here releases the detector when the ViewModel is destroyed.
     */
    override fun onCleared() {
        unbindCamera()
        super.onCleared()
    }

    internal fun createVideoOutputFile(context: Context, blowIndex: Int): File {
        // mkdirs does nothing when the directory already exists.
        val dir = File(context.filesDir, "recordings").apply { mkdirs() }
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA).format(Date())
        // The name joins the first 8 characters of the session id, the blow index and a timestamp
        // to the second.
        return File(dir, "pelvador_${sessionId.take(8)}_${blowIndex}타_$stamp.mp4")
    }

    /**
     * Returns the target set limit for display, with the same 4.0 mm fallback used by the anomaly
     * checks.
     */
    fun standardSetMm(): Double =
        session?.measurementParams?.targetLimitMm?.toDoubleOrNull() ?: 4.0

    /**
     * Emitted once the report is done; this class always sends null for nextPileSessionId.
     */
    data class MeasurementCompleteEvent(
        val sessionId: String,
        val nextPileSessionId: String?,
    )

    companion object {
        /**
         * The number of tracked samples needed before the live engine first runs during a
         * recording.
         */
        internal const val MIN_LIVE_FRAMES = 25
    }
}
