package com.pelvador.aruco.remote

/**
 * working is also true whenever recording is true, as parsed by PelvadorCloudApi.
 */
data class CloudRig(
    val code: String, val name: String, val online: Boolean,
    val ready: Boolean, val recording: Boolean, val working: Boolean,
    val pending: String, val message: String,
)
