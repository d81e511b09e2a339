/*
 * Wraps the cloud rig listing as a no-argument function returning the CloudResult from
 * api.listRigs.
 */
package com.pelvador.aruco.presentation.remote

import com.pelvador.aruco.remote.CloudResult
import com.pelvador.aruco.remote.PelvadorCloudApi

internal class ServerRigListRequest(
    private val api: PelvadorCloudApi
) : () -> CloudResult {
    override fun invoke(): CloudResult = api.listRigs()
}
