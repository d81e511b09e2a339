/*
 * Maps server command names, ignoring case, to START or STOP; any other value becomes TOGGLE.
 */
package com.pelvador.aruco.remote

enum class RemoteAction {
    START,
    STOP,
    TOGGLE;

    companion object {
        fun fromServer(value: String): RemoteAction =
            when (value.lowercase()) {
                "start" -> START
                "stop" -> STOP
                else -> TOGGLE
            }
    }
}
