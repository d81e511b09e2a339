/*
 * Shared response shape for cloud calls: ok and message are required, while the token, login,
 * company, rigs and command fields default to empty or null.
 */
package com.pelvador.aruco.remote

data class CloudResult(
    val ok: Boolean, val message: String, val token: String = "", val role: String = "",
    val companyCode: String = "", val companyName: String = "", val login: String = "",
    val rigs: List<CloudRig> = emptyList(), val command: CloudCommand? = null
)
