/*
 * Bundles one RemoteAction with the context, scope, services and state holders it needs into a
 * no-argument function, so a UI callback can start the action later and get back the Job from
 * runRemoteAction.
 */
package com.pelvador.aruco.presentation.remote

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelvador.aruco.data.AppPreferences
import com.pelvador.aruco.remote.PelvadorCloudApi
import com.pelvador.aruco.remote.RemoteAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class RemoteActionCallback(
    private val action: RemoteAction,
    private val context: Context,
    private val connected: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val status: MutableState<String>,
    private val preferences: AppPreferences,
    private val api: PelvadorCloudApi,
    private val host: MutableState<String>,
    private val pin: MutableState<String>,
    private val recording: MutableState<Boolean>
) : () -> Job {
    /**
     * Each call runs runRemoteAction again with the same holders, whose values may have changed
     * since construction.
     */
    override fun invoke(): Job = runRemoteAction(action, context, connected, scope, status, preferences, api, host, pin, recording)
}
