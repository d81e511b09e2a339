package com.pelvador.aruco.presentation.remote

import androidx.compose.runtime.MutableState
import com.pelvador.aruco.remote.CloudResult
import com.pelvador.aruco.remote.PelvadorCloudApi
import com.pelvador.aruco.remote.RemoteAction

internal class ServerCommandRequest(
    private val api: PelvadorCloudApi,
    private val action: RemoteAction,
    private val selected: MutableState<String?>
) : () -> CloudResult {
    /**
     * Reads selected.value at call time, not at construction; a null selection is sent as a blank
     * rig code.
     */
    override fun invoke(): CloudResult = api.sendCommand(selected.value.orEmpty(), action)
}
