/*
 * Pairs a numeric command id with a RemoteAction and an actor string.
 */
package com.pelvador.aruco.remote

data class CloudCommand(val id: Int, val action: RemoteAction, val actor: String)
