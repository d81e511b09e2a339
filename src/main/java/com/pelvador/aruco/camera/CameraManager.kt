/*
 * Binds a CameraX preview, a FHD video recorder and an optional ArUco image-analysis stream to a
 * lifecycle, trying up to three bind profiles until one succeeds. After a bind it runs continuous
 * AF, locks AE/AWB three seconds later, sets a starting zoom and publishes sensor-derived
 * intrinsics to CameraIntrinsics. Each analysed frame goes from the single analysis thread to the
 * detector, then back to the main executor, where fillZoomOnMarker steps the zoom until the marker
 * fills a target share of the frame and recomputes the intrinsics on each step. startRecording
 * freezes that zoom, and unbind cancels the pending lock and clears all bound state.
 */
package com.pelvador.aruco.camera

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.util.Size
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.camera2.interop.ExperimentalCamera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.pelvador.aruco.vision.ArUcoFrameDetector
import com.pelvador.aruco.vision.MarkerFrameResult
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.math.min

/**
 * Binds CameraX to a lifecycle, shows preview, and records video to a file.
 */
class CameraManager(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val mainExecutor: Executor = ContextCompat.getMainExecutor(context)
) {
    companion object {
        /**
         * Log tag shared by every message in this class.
         */
        private const val TAG = "CameraManager"

        /** Minimum physical focal length to prefer a tele module over main (~mm). */
        private const val TELE_LENS_MIN_FOCAL_MM = 6.5f

        /**
         * Used as both ends of the fixed AE target range, so Range(60, 60) asks for a constant 60
         * fps.
         */
        private const val TARGET_FPS = 60

        /** Marker side / shorter image side ratio to aim for when zooming in. */
        private const val FILL_TARGET = 0.34
    }

    /**
     * Callbacks run on mainExecutor, because the recording is started with that executor.
     */
    interface RecordingListener {
        fun onRecordingStarted()
        fun onRecordingStopped(outputFile: File)
        fun onRecordingError(error: Throwable)
    }

    /**
     * Kept after bindCamera so unbind can call unbindAll on the same provider.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Set by bindOnce; startRecording throws until this is non-null.
     */
    private var videoCapture: VideoCapture<Recorder>? = null
    /**
     * Non-null from startRecording until its Finalize event or unbind; isRecording reads this
     * field.
     */
    private var activeRecording: Recording? = null
    private var recordingListener: RecordingListener? = null
    /**
     * Read on every analysed frame, so replacing it takes effect on the next frame without a
     * rebind.
     */
    private var frameDetector: ArUcoFrameDetector? = null
    private var onFrameAnalyzed: ((MarkerFrameResult) -> Unit)? = null
    /**
     * Its bound resolution sets the stream size used by applyLensCalibration.
     */
    private var analysisUseCase: ImageAnalysis? = null
    private var camera: Camera? = null
    /**
     * A single thread keeps detector calls sequential, one frame at a time.
     */
    private val analysisExecutor: Executor = Executors.newSingleThreadExecutor()
    /** Carries the delayed AE/AWB lock, so an unbind or a new bind can drop a stale one. */
    private val lockHandler = Handler(Looper.getMainLooper())
    /**
     * Once true, fillZoomOnMarker stops changing the zoom; bindWithFallback resets it and
     * startRecording sets it.
     */
    @Volatile private var zoomLocked = false
    /**
     * Uptime of the last zoom step, used to space steps at least 450 ms apart.
     */
    @Volatile private var lastZoomApplyMs = 0L
    /**
     * True once AE/AWB have been locked, either by lockMetering or by the delayed lock; reset on
     * each new bind and on unbind.
     */
    var isHardwareLocked = false
        private set

    /**
     * Locks AE/AWB and turns OIS off at once instead of waiting for the delayed lock. Does nothing
     * if no camera is bound. Any delayed lock that is still pending fires later and sends the same
     * options.
     */
    fun lockMetering() {
        val cam = camera ?: return
        val ctrl = Camera2CameraControl.from(cam.cameraControl)
        ctrl.setCaptureRequestOptions(
            CaptureRequestOptions.Builder()
                .setCaptureRequestOption(
                    CaptureRequest.CONTROL_AE_LOCK,
                    true,
                )
                .setCaptureRequestOption(CaptureRequest.CONTROL_AWB_LOCK, true)
                .setCaptureRequestOption(
                    CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                    CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF,
                )
                .build(),
        )
        isHardwareLocked = true
        Log.i(TAG, "Auto env: AE/AWB locked")
    }

    /**
     * Only swaps the detector for an analysis stream that already exists. If bindCamera ran
     * without a detector or callback, no ImageAnalysis was bound, so a detector set here is never
     * called until the next bind.
     */
    fun replaceFrameDetector(detector: ArUcoFrameDetector?) {
        frameDetector = detector
    }

    fun setRecordingListener(listener: RecordingListener) {
        recordingListener = listener
    }

    /**
     * Returns at once; binding happens later on mainExecutor once the provider future completes.
     * CameraX expects bindToLifecycle on the main thread. Any exception from the provider or from
     * every fallback profile goes to onError, and onReady is called from
     * lockExposureAndWhiteBalance.
     */
    fun bindCamera(
        previewView: PreviewView,
        frameDetector: ArUcoFrameDetector? = null,
        onFrameAnalyzed: ((MarkerFrameResult) -> Unit)? = null,
        onReady: () -> Unit = {},
        onError: (Throwable) -> Unit = {}
    ) {
        // Stored in the fields too, so the analyzer and replaceFrameDetector act on the same
        // detector.
        this.frameDetector = frameDetector
        this.onFrameAnalyzed = onFrameAnalyzed

        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener(
            {
                try {
                    val provider = cameraProviderFuture.get()
                    cameraProvider = provider
                    // Clears use cases from an earlier bind before the first profile is tried.
                    provider.unbindAll()

                    bindWithFallback(provider, previewView, frameDetector, onFrameAnalyzed, onReady)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to bind camera", e)
                    onError(e)
                }
            },
            mainExecutor
        )
    }

    // Try from fully capable profile to minimal fallback for device compatibility.
    private fun bindWithFallback(
        provider: ProcessCameraProvider,
        previewView: PreviewView,
        frameDetector: ArUcoFrameDetector?,
        onFrameAnalyzed: ((MarkerFrameResult) -> Unit)?,
        onReady: () -> Unit
    ) {
        // Tried in order: 4K analysis on the default back camera, then 1080p analysis on the
        // default back camera, then 1080p on a telephoto-selected back camera.
        val profiles = listOf(
            BindProfile(
                strictFps = false,
                useTeleLens = false,
                analysis4k = true,
                applySessionLock = false,
            ),
            BindProfile(
                strictFps = false,
                useTeleLens = false,
                analysis4k = false,
                applySessionLock = false,
            ),
            BindProfile(
                strictFps = false,
                useTeleLens = true,
                analysis4k = false,
                applySessionLock = false,
            ),
        )

        var lastError: Exception? = null
        for ((index, profile) in profiles.withIndex()) {
            try {
                // A failed attempt may leave some use cases bound, so each attempt starts from an
                // empty provider.
                provider.unbindAll()
                bindOnce(
                    provider = provider,
                    previewView = previewView,
                    frameDetector = frameDetector,
                    onFrameAnalyzed = onFrameAnalyzed,
                    profile = profile,
                )
                if (index > 0) {
                    Log.w(
                        TAG,
                        "Camera bound with fallback profile #$index",
                    )
                }
                // A new bind lets fill-zoom start again from the initial zoom.
                zoomLocked = false
                // bindOnce has just assigned camera, so the non-null assertions here hold. The
                // order matters: metering starts and onReady fires before the zoom and the
                // intrinsics are set.
                lockExposureAndWhiteBalance(camera!!, onReady)
                applyInitialZoom()
                logSelectedCameraInfo(camera!!.cameraInfo)
                applyLensCalibration(camera!!.cameraInfo)
                return
            } catch (e: Exception) {
                lastError = e
                Log.w(TAG, "Camera bind attempt #$index failed", e)
            }
        }
        // Only reached when every profile threw; the last failure is rethrown to bindCamera, which
        // reports it through onError.
        throw lastError ?: IllegalStateException("Camera bind failed")
    }

    private fun bindOnce(
        provider: ProcessCameraProvider,
        previewView: PreviewView,
        frameDetector: ArUcoFrameDetector?,
        onFrameAnalyzed: ((MarkerFrameResult) -> Unit)?,
        profile: BindProfile
    ) {
        // The telephoto path returns a selector filtered to a single camera id, while the default
        // path lets CameraX pick the back camera.
        val baseSelector = if (profile.useTeleLens) {
            selectTelephotoCameraSelector(provider)
        } else {
            CameraSelector.DEFAULT_BACK_CAMERA
        }

        val previewBuilder = Preview.Builder()
        if (profile.applySessionLock) {
            applyCamera2SessionOptions(previewBuilder)
        }
        // The preview shows in previewView as soon as the use case is bound.
        val preview = previewBuilder.build().also { it.setSurfaceProvider(previewView.surfaceProvider) }

        // Asks for 1080p and, if the device lacks it, falls back to a higher quality first and
        // then a lower one.
        val recorder = Recorder.Builder()
            .setQualitySelector(
                QualitySelector.from(
                    Quality.FHD,
                    FallbackStrategy.higherQualityOrLowerThan(Quality.FHD)
                )
            )
            .setExecutor(mainExecutor)
            .build()

        val videoCaptureBuilder = VideoCapture.Builder(recorder)
            .setVideoStabilizationEnabled(false)
        // Only profiles with strictFps pin the video stream to exactly TARGET_FPS.
        if (profile.strictFps) {
            videoCaptureBuilder.setTargetFrameRate(Range(TARGET_FPS, TARGET_FPS))
        }
        if (profile.applySessionLock) {
            applyCamera2SessionOptions(videoCaptureBuilder)
        }
        val capture = videoCaptureBuilder.build()
        // Assigned before binding, so a failed bind can leave this set; the next profile then
        // overwrites it.
        videoCapture = capture

        val useCases = mutableListOf<UseCase>(preview, capture)
        // Analysis is bound only when both a detector and a callback are given; otherwise only
        // preview and video are bound.
        val analysis = if (frameDetector != null && onFrameAnalyzed != null) {
            // KEEP_ONLY_LATEST drops frames that arrive while the detector is busy, so the
            // analysis lags by at most one frame instead of building a queue. For example, with 4K
            // requested the closest-higher-then-lower rule takes 3840x2160 if offered, otherwise
            // the next size above it, and then sizes below it.
            val analysisBuilder = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                .setTargetRotation(previewView.display?.rotation ?: android.view.Surface.ROTATION_0)
                .setResolutionSelector(
                    ResolutionSelector.Builder()
                        .setResolutionStrategy(
                            ResolutionStrategy(
                                if (profile.analysis4k) Size(3840, 2160) else Size(1920, 1080),
                                ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                            ),
                        )
                        .build(),
                )
            if (profile.applySessionLock) {
                applyCamera2SessionOptions(analysisBuilder)
            }
            analysisBuilder.build().also { useCase ->
                useCase.setAnalyzer(analysisExecutor) { imageProxy ->
                    try {
                        // Reads the field, not the parameter, so a detector swapped in by
                        // replaceFrameDetector is used; when it is null the frame is skipped, and
                        // the finally block still closes it.
                        val detector = this.frameDetector ?: return@setAnalyzer
                        val result = detector.detect(imageProxy)
                        // Results go to the main executor, so zoom changes and the caller's
                        // callback run on the main thread, not the analysis thread.
                        mainExecutor.execute {
                            fillZoomOnMarker(result)
                            onFrameAnalyzed(result)
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Frame analysis failed", e)
                    } finally {
                        // Closing each ImageProxy is required for CameraX to deliver the next
                        // frame; without it analysis stalls after the first frame.
                        imageProxy.close()
                    }
                }
            }
        } else {
            null
        }
        analysisUseCase = analysis
        if (analysis != null) {
            useCases.add(analysis)
        }

        // The returned Camera is the handle that every later zoom, metering and calibration call
        // uses.
        camera = provider.bindToLifecycle(
            lifecycleOwner,
            baseSelector,
            *useCases.toTypedArray())
    }

    /**
     * Throws if no camera is bound or a recording is already running. The file is produced only
     * after stopRecording or unbind, and the listener learns the outcome from the Finalize event.
     */
    fun startRecording(outputFile: File) {
        // Freezes fill-zoom, so the zoom ratio and the bound intrinsics do not change during the
        // recording.
        zoomLocked = true
        val capture = videoCapture ?: throw IllegalStateException("Camera is not bound. Call bindCamera() first.")
        if (activeRecording != null) throw IllegalStateException("Recording is already in progress.")

        val fileOutputOptions = FileOutputOptions.Builder(outputFile).build()
        // Declared before the assignment so the event callback can compare activeRecording with
        // its own Recording.
        var recording: Recording? = null
        recording = capture
            .output
            .prepareRecording(context, fileOutputOptions)
            .start(mainExecutor) { event ->
                when (event) {
                    is VideoRecordEvent.Start -> recordingListener?.onRecordingStarted()
                    is VideoRecordEvent.Finalize -> {
                        // A Finalize with an error still ends the recording, so only one of the
                        // error and stopped callbacks runs for each recording.
                        if (event.hasError()) {
                            recordingListener?.onRecordingError(
                                IllegalStateException("Recording failed: error=${event.error}")
                            )
                        } else {
                            recordingListener?.onRecordingStopped(outputFile)
                        }
                        // Cleared after the listener runs, so a new recording may be started from
                        // the next event onward. A late Finalize of an earlier recording leaves a
                        // newer one in place.
                        if (activeRecording === recording) activeRecording = null
                    }
                    else -> Unit
                }
            }
        // Set right after start returns, so isRecording is true from this point on.
        activeRecording = recording
    }

    /**
     * Stops the recording without waiting; activeRecording is cleared later by the Finalize event.
     */
    fun stopRecording() {
        activeRecording?.stop()
    }

    fun isRecording(): Boolean = activeRecording != null

    /**
     * Tears down in order: stop any recording, cancel a pending AE/AWB lock so it cannot reach a
     * released camera, unbind, then reset fields. Because activeRecording is nulled here, the
     * later Finalize still reaches the listener but its identity check leaves the field alone.
     */
    fun unbind() {
        activeRecording?.stop()
        lockHandler.removeCallbacksAndMessages(null)
        cameraProvider?.unbindAll()
        camera = null
        videoCapture = null
        activeRecording = null
        frameDetector = null
        onFrameAnalyzed = null
        analysisUseCase = null
        isHardwareLocked = false
        zoomLocked = false
        // Drops the intrinsics that applyLensCalibration bound for this camera.
        CameraIntrinsics.clearBind()
    }

    /**
     * Picks among back cameras by the first reported focal length. Example: 4.3, 6.9 and 9.0 mm
     * give 9.0, the longest at or above 6.5. With only 2.2 and 4.3 it takes 4.3, the longest
     * overall. If none reports a focal length it takes the first back camera.
     */
    private fun selectTelephotoCameraSelector(provider: ProcessCameraProvider): CameraSelector {
        // Throws on the first line of this method if the device has no back camera, which the
        // caller treats as a failed profile.
        val backCameras = provider.availableCameraInfos.filter {
            Camera2CameraInfo.from(it).getCameraCharacteristic(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_BACK
        }
        if (backCameras.isEmpty()) {
            throw IllegalStateException("No back camera available.")
        }

        val camerasWithFocal = backCameras
            .mapNotNull { cameraInfo ->
                focalLengthOf(cameraInfo)?.let { f -> cameraInfo to f }
            }

        val preferred = camerasWithFocal
            .filter { it.second >= TELE_LENS_MIN_FOCAL_MM }
            .maxByOrNull { it.second }
            ?.first
            ?: camerasWithFocal.maxByOrNull { it.second }?.first
            ?: backCameras.first()

        val selectedId = Camera2CameraInfo.from(preferred).cameraId
        Log.i(
            TAG,
            "Selected tele camera: id=$selectedId, focal=${focalLengthOf(preferred)}mm",
        )

        // The filter keeps only the chosen id, so binding fails if that camera cannot be opened
        // instead of using another lens.
        return CameraSelector.Builder()
            .addCameraFilter { cameras ->
                cameras.filter { Camera2CameraInfo.from(it).cameraId == selectedId }
            }
            .build()
    }

    /**
     * Asks for 3x, clamped to the camera's range: with a range of 1.0 to 2.0 it sets 2.0. Skipped
     * if no zoom state has been published yet.
     */
    private fun applyInitialZoom() {
        val cam = camera ?: return
        val zoomState = cam.cameraInfo.zoomState.value ?: return
        val target = 3.0f.coerceIn(
            zoomState.minZoomRatio,
            zoomState.maxZoomRatio,
        )
        cam.cameraControl.setZoomRatio(target)
        Log.i(
            TAG,
            "Initial zoom=$target (min=${zoomState.minZoomRatio} max=${zoomState.maxZoomRatio})",
        )
    }

    /**
     * Runs on the main thread for every analysed frame. It ignores a marker side under 12 px and
     * steps less than 450 ms apart. Example: for a 1920x1080 image the target side is 1080 × 0.34
     * = 367.2 px and the lock threshold is 0.88 × 367.2 ≈ 323 px. A side of 200 px gives a ratio
     * of 1.84, clamped to 1.45, so zoom 3.0 would go to 4.35, capped at the maximum ratio.
     */
    private fun fillZoomOnMarker(result: MarkerFrameResult) {
        if (zoomLocked || !result.detected) return
        val side = result.sideLengthPx ?: return
        if (side < 12.0) return
        val now = SystemClock.uptimeMillis()
        if (now - lastZoomApplyMs < 450) return
        val cam = camera ?: return
        val zoomState = cam.cameraInfo.zoomState.value ?: return
        // Uses the shorter image side, with a floor of 1, so a zero-sized result cannot make the
        // target zero.
        val targetSide = min(result.imageWidth, result.imageHeight).toDouble().coerceAtLeast(1.0) * FILL_TARGET
        // Close enough to the target: stop zooming and bind intrinsics for the final ratio.
        if (side >= targetSide * 0.88) {
            zoomLocked = true
            applyLensCalibration(cam.cameraInfo)
            Log.i(TAG, "Zoom locked ratio=${zoomState.zoomRatio} side=${"%.0f".format(side)}px")
            return
        }
        // Each step grows the zoom by at least 8% and at most 45%, however far the marker is from
        // the target.
        val step = (targetSide / side).coerceIn(1.08, 1.45).toFloat()
        val next = (zoomState.zoomRatio * step).coerceAtMost(zoomState.maxZoomRatio)
        // If the cap leaves less than 2% of growth, for example at a maximum of 4.0 with the
        // current ratio already 4.0 (4.0 ≤ 4.08), further steps cannot help, so zoom locks here.
        if (next <= zoomState.zoomRatio * 1.02f) {
            zoomLocked = true
            applyLensCalibration(cam.cameraInfo)
            Log.i(TAG, "Zoom at max ratio=${zoomState.zoomRatio} side=${"%.0f".format(side)}px")
            return
        }
        // Recorded before the zoom call, so the next step waits 450 ms even though setZoomRatio
        // completes asynchronously.
        lastZoomApplyMs = now
        cam.cameraControl.setZoomRatio(next)
        // The detector's calibration is reset because a new zoom ratio changes the pixel scale it
        // works on.
        frameDetector?.resetCalibration()
        applyLensCalibration(cam.cameraInfo)
        Log.i(
            TAG,
            "Fill zoom ${zoomState.zoomRatio} -> $next side=${"%.0f".format(side)}px target=${"%.0f".format(targetSide)}",
        )
    }

    /**
     * Returns null when the camera reports no focal lengths, which drops that camera from the
     * focal ranking.
     */
    private fun focalLengthOf(info: CameraInfo): Float? {
        val c2 = Camera2CameraInfo.from(info)
        return c2.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
            ?.firstOrNull()
    }

    /**
     * Builds one option set that fixes the AE range at TARGET_FPS, locks AE/AWB, turns AF off with
     * focus distance 0 (infinity in Camera2 units) and turns off both optical and video
     * stabilization.
     */
    @OptIn(ExperimentalCamera2Interop::class)
    private fun buildFixedCaptureRequestOptions() = CaptureRequestOptions.Builder()
        .setCaptureRequestOption(
            CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
            Range(TARGET_FPS, TARGET_FPS)
        )
        .setCaptureRequestOption(
            CaptureRequest.CONTROL_AE_LOCK,
            true
        )
        .setCaptureRequestOption(
            CaptureRequest.CONTROL_AWB_LOCK,
            true
        )
        .setCaptureRequestOption(
            CaptureRequest.CONTROL_AF_MODE,
            CaptureRequest.CONTROL_AF_MODE_OFF
        )
        .setCaptureRequestOption(
            CaptureRequest.LENS_FOCUS_DISTANCE,
            0f
        )
        .setCaptureRequestOption(
            CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
            CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF
        )
        .setCaptureRequestOption(
            CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
            CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF
        )
        .build()

    /**
     * onReady fires right after the unlocked request is sent, before the lock. The lock is posted
     * through mainExecutor so lockHandler is always touched on the main thread.
     */
    private fun lockExposureAndWhiteBalance(camera: Camera, onReady: () -> Unit) {
        // Continuous AF with AE/AWB unlocked first; AE/AWB lock and OIS off after 3 s.
        val ctrl = Camera2CameraControl.from(camera.cameraControl)
        ctrl.setCaptureRequestOptions(
            CaptureRequestOptions.Builder()
                .setCaptureRequestOption(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                )
                .setCaptureRequestOption(CaptureRequest.CONTROL_AE_LOCK, false)
                .setCaptureRequestOption(CaptureRequest.CONTROL_AWB_LOCK, false)
                .build(),
        )
        isHardwareLocked = false
        Log.i(TAG, "Preview AF: CONTINUOUS_VIDEO (lock after marker found)")
        onReady()

        mainExecutor.execute {
            // Only one pending lock exists at a time; a rebind within 3 s replaces the earlier
            // bind's lock instead of adding a second one.
            lockHandler.removeCallbacksAndMessages(null)
            lockHandler.postDelayed({
                ctrl.setCaptureRequestOptions(
                    CaptureRequestOptions.Builder()
                        .setCaptureRequestOption(CaptureRequest.CONTROL_AE_LOCK, true)
                        .setCaptureRequestOption(CaptureRequest.CONTROL_AWB_LOCK, true)
                        .setCaptureRequestOption(
                            CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                            CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF,
                        )
                        .build(),
                )
                isHardwareLocked = true
                Log.i(TAG, "AE/AWB locked, OIS off, AF continuous")
            }, 3000L)
        }
    }

    /**
     * Three overloads exist because Camera2Interop.Extender must be built from the concrete
     * use-case builder. These options are fixed into the use case when it is built, not changed at
     * runtime like Camera2CameraControl requests.
     */
    @OptIn(ExperimentalCamera2Interop::class)
    private fun applyCamera2SessionOptions(builder: Preview.Builder) {
        applyHardwareLockOptions(Camera2Interop.Extender(builder))
    }

    @OptIn(ExperimentalCamera2Interop::class)
    private fun applyCamera2SessionOptions(builder: VideoCapture.Builder<Recorder>) {
        applyHardwareLockOptions(Camera2Interop.Extender(builder))
    }

    @OptIn(ExperimentalCamera2Interop::class)
    private fun applyCamera2SessionOptions(builder: ImageAnalysis.Builder) {
        applyHardwareLockOptions(Camera2Interop.Extender(builder))
    }

    /**
     * Applies the same fixed set as buildFixedCaptureRequestOptions to the builder behind the
     * extender: a constant TARGET_FPS range, AE/AWB locked, AF off at focus distance 0, OIS and
     * video stabilization off.
     */
    @OptIn(ExperimentalCamera2Interop::class)
    private fun applyHardwareLockOptions(extender: Camera2Interop.Extender<*>) {
        extender
            .setCaptureRequestOption(
                CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                Range(TARGET_FPS, TARGET_FPS),
            )
            .setCaptureRequestOption(CaptureRequest.CONTROL_AE_LOCK, true)
            .setCaptureRequestOption(CaptureRequest.CONTROL_AWB_LOCK, true)
            .setCaptureRequestOption(
                CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_OFF,
            )
            .setCaptureRequestOption(CaptureRequest.LENS_FOCUS_DISTANCE, 0f)
            .setCaptureRequestOption(
                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF,
            )
            .setCaptureRequestOption(
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF,
            )
    }

    /** Derives stream intrinsics from the sensor characteristics, scales them by the current zoom and binds them. */
    private fun applyLensCalibration(cameraInfo: CameraInfo) {
        // Derives pixel focal lengths from the sensor's physical size and active pixel count,
        // sized to the analysis stream (or the CameraIntrinsics video size when no analysis is
        // bound), then multiplies by zoom.
        val c2 = Camera2CameraInfo.from(cameraInfo)
        val focalMm = c2
            .getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
            ?.firstOrNull()
            ?.toDouble()
        val physicalSize = c2.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
        val activeArray = c2.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
        val pixelArray = c2.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)
        val streamSize = analysisUseCase?.resolutionInfo?.resolution
            ?: Size(CameraIntrinsics.VIDEO_WIDTH_PX, CameraIntrinsics.VIDEO_HEIGHT_PX)

        // Prefers the active array width, falls back to the full pixel array, and uses 0 when
        // neither is reported; the same rule applies to the height below.
        val activeW = when {
            activeArray != null && activeArray.width() > 0 -> activeArray.width()
            pixelArray != null -> pixelArray.width
            else -> 0
        }
        val activeH = when {
            activeArray != null && activeArray.height() > 0 -> activeArray.height()
            pixelArray != null -> pixelArray.height
            else -> 0
        }

        // Intrinsics are built only when a focal length and a positive physical sensor size are
        // both reported; otherwise nothing is bound and only a warning is logged.
        val intrinsics = if (
            focalMm != null &&
            physicalSize != null &&
            physicalSize.width > 0f &&
            physicalSize.height > 0f
        ) {
            StreamIntrinsicsFactory.fromSensor(
                focalMm = focalMm,
                sensorWidthMm = physicalSize.width.toDouble(),
                sensorHeightMm = physicalSize.height.toDouble(),
                activeWidthPx = activeW,
                activeHeightPx = activeH,
                streamWidthPx = streamSize.width,
                streamHeightPx = streamSize.height,
            )
        } else {
            null
        }

        if (intrinsics != null) {
            val zoom = camera?.cameraInfo?.zoomState?.value?.zoomRatio ?: 1f
            // Zoom below 1 is clamped to 1, so for example a ratio of 0.6 leaves fx unchanged,
            // while a ratio of 3.0 triples fx and fy. The principal point is not changed.
            val z = zoom.toDouble().coerceAtLeast(1.0)
            val zoomed = intrinsics.copy(
                fx = intrinsics.fx * z,
                fy = intrinsics.fy * z,
            )
            // Replaces whatever was bound before; this runs at bind time and again at each zoom
            // step or zoom lock.
            CameraIntrinsics.bindStream(zoomed)
            Log.i(
                TAG,
                "Lens fx=${zoomed.fx} fy=${zoomed.fy} zoom=$z " +
                    "stream=${streamSize.width}x${streamSize.height} " +
                    "f=${focalMm}mm sensor=${physicalSize?.width}x${physicalSize?.height}mm " +
                    "active=${activeW}x${activeH}",
            )
        } else {
            Log.w(TAG, "Lens calibration missing, fallback 1400.0")
        }
    }

    /**
     * Logs only, to show which frame-rate ranges and OIS modes the bound camera offers; it does
     * not change any state.
     */
    private fun logSelectedCameraInfo(cameraInfo: CameraInfo) {
        val c2 = Camera2CameraInfo.from(cameraInfo)
        val fpsRanges = c2.getCameraCharacteristic(
            CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES
        )
        val oisModes = c2.getCameraCharacteristic(
            CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION
        )
        Log.i(TAG, "Available FPS ranges: $fpsRanges")
        Log.i(TAG, "Available OIS modes: $oisModes")
    }

    /**
     * One entry in the bind fallback order; the flags choose the lens, the analysis resolution, a
     * fixed frame rate and the session-level options.
     */
    private data class BindProfile(
        val strictFps: Boolean,
        val useTeleLens: Boolean,
        val analysis4k: Boolean,
        val applySessionLock: Boolean,
    )
}
