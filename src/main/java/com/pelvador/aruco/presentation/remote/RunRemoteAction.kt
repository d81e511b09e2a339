package com.pelvador.aruco.presentation.remote

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.pelvador.aruco.data.AppPreferences
import com.pelvador.aruco.remote.PelvadorCloudApi
import com.pelvador.aruco.remote.RemoteAction
import com.pelvador.aruco.remote.RemoteLinkMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 설정된 연결 방식(서버 / 블루투스 / Wi-Fi)으로 명령을 보내고 결과를 status에 쓴다.
 * 블루투스와 Wi-Fi 링크는 토글만 알므로 그 둘에서는 action과 상관없이 시작↔중단을 바꾼다.
 */
internal fun runRemoteAction(
    action: RemoteAction,
    context: Context,
    connected: MutableState<Boolean>,
    scope: CoroutineScope,
    status: MutableState<String>,
    preferences: AppPreferences,
    api: PelvadorCloudApi,
    host: MutableState<String>,
    pin: MutableState<String>,
    recording: MutableState<Boolean>
): Job = scope.launch {
    when (RemoteLinkMode.fromPref(preferences.remoteLinkMode)) {
        RemoteLinkMode.SERVER -> {
            val request = ServerCommandRequest(api, action, mutableStateOf<String?>(preferences.rigId))
            val res = withContext(Dispatchers.IO) { request() }
            status.value = if (res.ok) "${action.name} 전송 · ${preferences.rigId}" else res.message
        }
        // host holds the chosen device's address on the BLE link.
        RemoteLinkMode.BLE -> BleConnectRunner(context, host.value, connected, status, pin, recording).run()
        RemoteLinkMode.WIFI -> WifiRemoteRunner(host, pin, recording, status).run()
    }
}
