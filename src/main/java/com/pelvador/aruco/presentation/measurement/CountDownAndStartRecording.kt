package com.pelvador.aruco.presentation.measurement

import android.content.Context
import com.pelvador.aruco.camera.CameraManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun countDownAndStartRecording(
    fromRemote: Boolean,
    model: MeasurementViewModel,
    manager: CameraManager,
    context: Context,
) {
    // A remote trigger starts immediately; otherwise count down so the user can let go of the device.
    if (!fromRemote) {
        for (s in 3 downTo 1) {
            model._uiState.update { it.copy(statusMessage = "손을 떼세요 · ${s}초 후 녹화 (리모컨이면 흔들림 없음)") }
            delay(1000L)
        }
    }
    // Checked after the countdown, so reaching the blow limit or a recording starting during those
    // three seconds cancels this start.
    if (!model.canRecordNextBlow() || manager.isRecording()) return
    val next = model.nextBlowIndex()
    manager.startRecording(model.createVideoOutputFile(context, next))
}
