package com.pelvador.aruco.remote

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * 같은 Wi-Fi의 삼각대 폰(MeasurementLanServer, 포트 17890)에 명령을 보낸다. 블로킹 호출이므로
 * IO 스레드에서 부른다.
 */
object MeasurementLanClient {

    data class Result(val ok: Boolean, val recording: Boolean, val message: String)

    fun toggle(host: String, pin: String): Result = call(host, "/toggle", pin)

    fun status(host: String, pin: String): Result = call(host, "/status", pin)

    /** null이면 성공, 아니면 화면에 보일 메시지 */
    fun send(host: String, pin: String, action: RemoteAction): String? {
        // The server's paths are the action names in lowercase: /start, /stop, /toggle.
        val r = call(host, "/${action.name.lowercase()}", pin)
        return if (r.ok) null else r.message
    }

    private fun call(host: String, path: String, pin: String): Result {
        var conn: HttpURLConnection? = null
        return try {
            // The PIN travels as the pin query parameter, which the server reads from the
            // request line.
            val url = URL("http://$host:17890$path?pin=${URLEncoder.encode(pin, "UTF-8")}")
            conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 4000
                readTimeout = 4000
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.reader(Charsets.UTF_8)?.buffered()?.readText().orEmpty()
            val json = JSONObject(text.ifBlank { "{}" })
            when {
                json.optString("error") == "PIN" -> Result(false, false, "PIN이 다릅니다")
                !json.optBoolean("ok") -> Result(false, false, json.optString("error", "명령 실패"))
                else -> {
                    val recording = json.optBoolean("recording")
                    // Only the status answer carries a message; the command answers get the same
                    // words the BLE link shows.
                    val message = json.optString("message").ifBlank { if (recording) "녹화 중" else "대기" }
                    Result(true, recording, message)
                }
            }
        } catch (_: Exception) {
            Result(false, false, "연결 실패 · 같은 Wi-Fi인지, 삼각대 폰 IP를 확인")
        } finally {
            conn?.disconnect()
        }
    }
}
