package com.pelvador.aruco.remote

/** 측정 시작/중지 원격 명령을 받을 채널 */
enum class RemoteLinkMode {
    /** 서버 폴링 */
    SERVER,
    /** BLE 주변기기 — 한 줄 명령 */
    BLE,
    /** 휴대폰 HTTP 서버 (같은 Wi-Fi) */
    WIFI;

    companion object {
        fun fromPref(value: String): RemoteLinkMode =
            entries.find { it.name == value } ?: SERVER
    }
}
