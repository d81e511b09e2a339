/*
 * Wraps a JSON-over-HTTP server for login, rig listing, rig commands, camera heartbeat and command
 * polling, pile listing, measurement upload and logout. Every request goes through call, which
 * builds the URL from prefs.serverUrl, adds the bearer token from prefs, and returns a status code
 * with a JSON object; code 0 means no server address was set or the request failed. login has to
 * succeed first, because it stores the token and company details in prefs that the authed calls
 * read back. prefs.rigId chooses the rig for heartbeat, poll and upload.
 */
package com.pelvador.aruco.remote

import com.pelvador.aruco.data.AppPreferences
import com.pelvador.aruco.domain.model.BlowResult
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class PelvadorCloudApi(private val prefs: AppPreferences) {

    fun login(company: String, user: String, password: String): CloudResult {
        val (code, json) = call(
            "/v1/login", "POST",
            JSONObject().put("company", company.trim()).put("user", user.trim()).put("password", password),
            authed = false,
        )
        // On a 2xx reply the token and identity fields are written to prefs first, so the returned
        // result reads those values back from prefs. Any other code yields the server's "error"
        // text or a fallback message.
        return if (code in 200..299) {
            prefs.authToken = json.optString("token"); prefs.companyCode = json.optString("companyCode")
            prefs.companyName = json.optString("companyName"); prefs.userLogin = json.optString("login")
            prefs.userRole = json.optString("role")
            CloudResult(
                true, "로그인됨", prefs.authToken, prefs.userRole, prefs.companyCode, prefs.companyName,
                prefs.userLogin, parseRigs(json.optJSONArray("rigs")),
            )
        } else CloudResult(false, json.optString("error", "로그인 실패"))
    }

    fun listRigs(): CloudResult {
        val (code, json) = call("/v1/rigs", "GET", null, authed = true)
        // The 401 check comes before the 2xx test, so an expired or missing token gets its own
        // message instead of the server's error text.
        if (code == 401) return CloudResult(false, "다시 로그인하세요")
        return if (code in 200..299) CloudResult(true, "ok", rigs = parseRigs(json.optJSONArray("rigs")))
        else CloudResult(false, json.optString("error", "목록 실패"))
    }

    fun sendCommand(rigCode: String, action: RemoteAction): CloudResult {
        // The rig code is trimmed before it goes into the path. The enum constant name is sent
        // lowercased, while a successful result echoes the name unchanged.
        val (code, json) = call(
            "/v1/rigs/${rigCode.trim()}/command", "POST",
            JSONObject().put("action", action.name.lowercase()), authed = true,
        )
        return if (code in 200..299) CloudResult(true, action.name)
        else CloudResult(false, json.optString("error", "명령 실패"))
    }

    /** 이 카메라 기기의 현재 상태를 리그에 보낸다. */
    fun heartbeat(status: MeasurementRemoteHub.RemoteStatus, sessionId: String?) {
        // The response is ignored. A null sessionId is sent as an empty string, and the timeout is
        // 4 seconds.
        call(
            "/v1/rigs/${prefs.rigId}/heartbeat", "POST",
            JSONObject()
                .put("deviceId", prefs.deviceId).put("role", "camera")
                .put("ready", status.ready).put("recording", status.recording)
                .put("message", status.message).put("sessionId", sessionId ?: ""),
            authed = true, timeoutMs = 4000,
        )
    }

    /** 리그의 명령을 기다린다(장폴링, 최대 ~12초). 보류된 명령이 없으면 null. */
    fun pollCommand(): CloudCommand? {
        // The 18000 ms timeout is longer than the 12 seconds the server is asked to wait, so a
        // held request can finish before the client gives up. A non-2xx code or a missing
        // "command" object gives null.
        val (code, json) = call(
            "/v1/rigs/${prefs.rigId}/poll?wait=12", "GET", null, authed = true, timeoutMs = 18000,
        )
        if (code !in 200..299) return null
        val c = json.optJSONObject("command") ?: return null
        return CloudCommand(c.optInt("id"), RemoteAction.fromServer(c.optString("action")), c.optString("actor"))
    }

    /** 로그인 회사의 말뚝 번호 목록. 실패 시에도 빈 리스트. */
    fun listPiles(): List<CloudPile> {
        val (code, json) = call("/v1/piles", "GET", null, authed = true)
        if (code !in 200..299) return emptyList()
        val arr = json.optJSONArray("piles") ?: return emptyList()
        // A pile without a status falls back to "pending". Missing strings become empty.
        return (0 until arr.length()).map {
            val p = arr.getJSONObject(it)
            CloudPile(p.optString("id"), p.optString("number"), p.optString("status", "pending"), p.optString("location"))
        }
    }

    /** 측정 결과를 서버에 업로드한다. */
    fun uploadMeasurement(
        sessionId: String,
        pileNumber: String,
        project: String,
        avgSetMm: Double,
        totalSetMm: Double,
        cameraDistanceM: Double?,
        markerSizeMm: Double,
        blows: List<BlowResult>,
    ): CloudResult {
        val blowsArr = JSONArray()
        for (b in blows) {
            // A missing rebound or peak is written as JSON null, so the key is present in every
            // blow object.
            blowsArr.put(
                JSONObject()
                    .put("blowIndex", b.blowIndex).put("netSetMm", b.netSetMm)
                    .put("cumulativeSetMm", b.cumulativeSetMm)
                    .put("reboundMm", b.reboundMm ?: JSONObject.NULL)
                    .put("peakSetMm", b.peakSetMm ?: JSONObject.NULL),
            )
        }
        val body = JSONObject()
            .put("sessionId", sessionId).put("pileNumber", pileNumber).put("project", project)
            .put("rig", prefs.rigId).put("avgSetMm", avgSetMm).put("totalSetMm", totalSetMm)
            .put("markerSizeMm", markerSizeMm).put("blows", blowsArr)
        // A null camera distance leaves the key out of the body, rather than sending it as null.
        if (cameraDistanceM != null) body.put("cameraDistanceM", cameraDistanceM)
        val (code, json) = call("/v1/measurements", "POST", body, authed = true)
        return if (code in 200..299) CloudResult(true, "서버 저장")
        else CloudResult(false, json.optString("error", "업로드 실패"))
    }

    fun logout() {
        // prefs.clearAuth runs after this block whether or not the server call succeeds, so the
        // local session always ends.
        try {
            call("/v1/logout", "POST", JSONObject(), authed = true, timeoutMs = 3000)
        } catch (e: Exception) {
        }
        prefs.clearAuth()
    }

    private fun parseRigs(arr: JSONArray?): List<CloudRig> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            CloudRig(
                code = o.optString("code"), name = o.optString("name"),
                online = o.optBoolean("online"), ready = o.optBoolean("ready"),
                recording = o.optBoolean("recording"),
                working = o.optBoolean("working") || o.optBoolean("recording"),
                pending = o.optString("pending"), message = o.optString("message"),
            )
        }
    }

    private fun call(
        path: String, method: String, body: JSONObject?, authed: Boolean, timeoutMs: Int = 8000,
    ): Pair<Int, JSONObject> {
        // Trailing slashes are removed, so a base ending in '/' joined with "/v1/rigs" does not
        // give a double slash.
        val base = prefs.serverUrl.trim().trimEnd('/')
        // A blank address returns code 0 without any network attempt. Callers treat it like any
        // other non-2xx result.
        if (base.isBlank()) return 0 to JSONObject().put("error", "서버 주소를 설정하세요")
        val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            requestMethod = method
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // The header is only added for authed calls with a non-blank token, so login never
            // sends one.
            if (authed && prefs.authToken.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer ${prefs.authToken}")
            }
            if (body != null) {
                doOutput = true
                // The body is written while the connection is being configured, before
                // responseCode is read below.
                outputStream.use { os -> os.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
        }
        return try {
            val code = conn.responseCode
            // Non-2xx replies are read from the error stream, so a server "error" field can still
            // be parsed. A null stream becomes empty text.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.reader(Charsets.UTF_8)?.buffered()?.readText().orEmpty()
            // A blank body parses as "{}", so the opt defaults apply. A body that is not JSON
            // throws and falls into the catch, which returns code 0.
            code to JSONObject(text.ifBlank { "{}" })
        } catch (e: Exception) {
            0 to JSONObject().put("error", e.message ?: "서버 연결 실패")
        } finally {
            // The connection is closed in every case, including after an exception.
            conn.disconnect()
        }
    }
}
