/*
 * Wraps one private SharedPreferences file as typed properties for measurement settings, login
 * state, the server link and the device identity. Each getter reads the file on every access and
 * falls back to a default, and each setter writes through apply(), so values persist across
 * launches without a separate save step. Some getters also write: minDistanceM and serverUrl
 * replace certain stored values, and deviceId creates and stores an id the first time it is read.
 * enableDemoTest fills the login and measurement fields in one call, and clearAuth removes only
 * the login fields.
 */
package com.pelvador.aruco.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class AppPreferences(context: Context) {

    /**
     * All properties share this one file, so two instances built from any Context see the same
     * values; apply() updates memory at once and writes to disk in the background.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "pelvador_prefs",
        Context.MODE_PRIVATE
    )

    /**
     * Doubles are stored as Float, so a value like 0.1 reads back as about 0.10000000149 rather
     * than exactly 0.1.
     */
    var markerSizeMm: Double
        get() = prefs.getFloat(KEY_MARKER_MM, 150f).toDouble()
        set(value) {
            prefs.edit().putFloat(KEY_MARKER_MM, value.toFloat()).apply()
        }

    var minDistanceM: Double
        get() {
            // The stored value is compared as an exact float, so only 3.0f is replaced and a value
            // such as 3.01 is returned unchanged.
            val stored = prefs.getFloat(KEY_MIN_DIST, 1.5f)
            // 저장값이 3.0이면 1.5로 바꿔 저장한다
            if (stored == 3.0f) {
                prefs.edit().putFloat(KEY_MIN_DIST, 1.5f).apply()
                // Returns the new value directly rather than reading it back, since apply() has
                // already updated the in-memory copy.
                return 1.5
            }
            return stored.toDouble()
        }
        set(value) {
            prefs.edit().putFloat(KEY_MIN_DIST, value.toFloat()).apply()
        }

    var maxDistanceM: Double
        get() = prefs.getFloat(KEY_MAX_DIST, 6f).toDouble()
        set(value) {
            prefs.edit().putFloat(KEY_MAX_DIST, value.toFloat()).apply()
        }

    var fieldGuideShown: Boolean
        get() = prefs.getBoolean(KEY_GUIDE_SHOWN, false)
        set(value) {
            prefs.edit().putBoolean(KEY_GUIDE_SHOWN, value).apply()
        }

    var enforceDistanceRange: Boolean
        get() = prefs.getBoolean(KEY_ENFORCE_DIST, false)
        set(value) {
            prefs.edit().putBoolean(KEY_ENFORCE_DIST, value).apply()
        }

    var strikeMode: String
        get() = prefs.getString(KEY_STRIKE_MODE, "SINGLE") ?: "SINGLE"
        set(value) {
            prefs.edit().putString(KEY_STRIKE_MODE, value).apply()
        }

    var targetBlowCount: Int
        get() = prefs.getInt(KEY_TARGET_BLOWS, 5).coerceIn(1, 12)
        set(value) {
            prefs.edit().putInt(KEY_TARGET_BLOWS, value.coerceIn(1, 12)).apply()
        }

    /** 대기 시간(초), 0~300 범위로 제한 */
    var deadTimeSec: Double
        get() = prefs.getFloat(KEY_DEAD_TIME_SEC, 30f).toDouble().coerceIn(0.0, 300.0)
        set(value) {
            // Clamped before storing, so setting 500 stores 300.
            prefs.edit().putFloat(KEY_DEAD_TIME_SEC, value.toFloat().coerceIn(0f, 300f)).apply()
        }

    /**
     * Unlike the count and time settings, this factor has no range check, so zero or negative
     * values are stored as given.
     */
    var mmScaleFactor: Double
        get() = prefs.getFloat(KEY_MM_SCALE, 1f).toDouble()
        set(value) {
            prefs.edit().putFloat(KEY_MM_SCALE, value.toFloat()).apply()
        }

    var remoteHost: String
        get() = prefs.getString(KEY_REMOTE_HOST, "") ?: ""
        set(value) {
            prefs.edit().putString(KEY_REMOTE_HOST, value).apply()
        }

    var remotePin: String
        get() = prefs.getString(KEY_REMOTE_PIN, "") ?: ""
        set(value) {
            prefs.edit().putString(KEY_REMOTE_PIN, value).apply()
        }

    var remoteLinkMode: String
        get() = prefs.getString(KEY_REMOTE_MODE, "SERVER") ?: "SERVER"
        set(value) {
            prefs.edit().putString(KEY_REMOTE_MODE, value).apply()
        }

    var serverUrl: String
        get() {
            // A missing, null or blank stored value all resolve to DEFAULT_SERVER_URL.
            val stored = (prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL)
                .ifBlank { DEFAULT_SERVER_URL }
            // 이전 호스트가 저장돼 있으면 기본 주소로 교체
            return if (stored.contains("legacy-host.example", ignoreCase = true)) {
                // The matched URL is overwritten in storage, so the substring check matches only
                // once and later reads return the default directly.
                prefs.edit().putString(KEY_SERVER_URL, DEFAULT_SERVER_URL).apply()
                DEFAULT_SERVER_URL
            } else {
                stored
            }
        }
        set(value) {
            prefs.edit().putString(KEY_SERVER_URL, value).apply()
        }

    var authToken: String
        get() = prefs.getString(KEY_AUTH_TOKEN, "") ?: ""
        set(value) {
            prefs.edit().putString(KEY_AUTH_TOKEN, value).apply()
        }

    var companyCode: String
        get() = prefs.getString(KEY_COMPANY_CODE, "") ?: ""
        set(value) {
            prefs.edit().putString(KEY_COMPANY_CODE, value).apply()
        }

    var companyName: String
        get() = prefs.getString(KEY_COMPANY_NAME, "") ?: ""
        set(value) {
            prefs.edit().putString(KEY_COMPANY_NAME, value).apply()
        }

    var userLogin: String
        get() = prefs.getString(KEY_USER_LOGIN, "") ?: ""
        set(value) {
            prefs.edit().putString(KEY_USER_LOGIN, value).apply()
        }

    var userRole: String
        get() = prefs.getString(KEY_USER_ROLE, "") ?: ""
        set(value) {
            prefs.edit().putString(KEY_USER_ROLE, value).apply()
        }

    var rigId: String
        get() = prefs.getString(KEY_RIG_ID, "RIG-1") ?: "RIG-1"
        set(value) {
            prefs.edit().putString(KEY_RIG_ID, value).apply()
        }

    /** 고유 디바이스 ID (없거나 비어 있으면 생성해 저장) */
    val deviceId: String
        get() {
            // A blank stored id counts as missing, so it is regenerated just like an absent one.
            val existing = prefs.getString(KEY_DEVICE_ID, null)
            if (!existing.isNullOrBlank()) return existing
            val created = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_DEVICE_ID, created).apply()
            return created
        }

    /**
     * Any non-blank token, including the local test token, also makes isLoggedIn true.
     */
    val isLocalTest: Boolean
        get() = authToken == LOCAL_TEST_TOKEN

    val isLoggedIn: Boolean
        get() = authToken.isNotBlank()

    fun enableLocalTest() {
        enableDemoTest()
    }

    /**
     * Each assignment is a separate apply() write. Besides login fields, it overwrites user
     * measurement settings such as strike mode, blow count and dead time, which clearAuth later
     * leaves in place.
     */
    fun enableDemoTest() {
        authToken = LOCAL_TEST_TOKEN
        companyCode = "DEMOCO"
        companyName = "예시회사 데모"
        userLogin = "demo"
        userRole = "camera"
        rigId = "RIG-1"
        remoteLinkMode = "SERVER"
        markerSizeMm = 150.0
        strikeMode = "BURST"
        targetBlowCount = 5
        deadTimeSec = 3.0
        enforceDistanceRange = false
    }

    /**
     * Batched in one editor so the login fields are removed together; rig id, device id, server
     * URL and measurement settings survive, and isLoggedIn then returns false.
     */
    fun clearAuth() {
        prefs.edit()
            .remove(KEY_AUTH_TOKEN)
            .remove(KEY_COMPANY_CODE)
            .remove(KEY_COMPANY_NAME)
            .remove(KEY_USER_LOGIN)
            .remove(KEY_USER_ROLE)
            .apply()
    }

    fun isDistanceInRange(distanceM: Double?): Boolean {
        if (distanceM == null) return false
        // Both ends are inclusive: with the defaults 1.5 and 6.0, a distance of 6.0 passes and
        // 6.01 fails. If min exceeds max, the range is empty and every distance fails.
        return distanceM in minDistanceM..maxDistanceM
    }

    companion object {
        /**
         * These key strings name the stored entries, so renaming one makes earlier saved values
         * unreachable.
         */
        private const val KEY_MARKER_MM = "marker_size_mm"
        private const val KEY_MIN_DIST = "min_distance_m"
        private const val KEY_MAX_DIST = "max_distance_m"
        private const val KEY_GUIDE_SHOWN = "field_guide_shown"
        private const val KEY_ENFORCE_DIST = "enforce_distance_range"
        private const val KEY_STRIKE_MODE = "strike_mode"
        private const val KEY_TARGET_BLOWS = "target_blow_count"
        private const val KEY_DEAD_TIME_SEC = "dead_time_sec"
        private const val KEY_MM_SCALE = "mm_scale_factor"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_COMPANY_CODE = "company_code"
        private const val KEY_COMPANY_NAME = "company_name"
        private const val KEY_USER_LOGIN = "user_login"
        private const val KEY_USER_ROLE = "user_role"
        private const val KEY_RIG_ID = "rig_id"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_REMOTE_HOST = "remote_host"
        private const val KEY_REMOTE_PIN = "remote_pin"
        private const val KEY_REMOTE_MODE = "remote_link_mode"
        const val DEFAULT_SERVER_URL = "https://app-server.example/pdam"
        const val LOCAL_TEST_TOKEN = "local-test"
    }
}
