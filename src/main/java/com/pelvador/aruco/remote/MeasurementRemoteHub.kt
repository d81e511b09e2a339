/*
 * Routes remote start, stop and toggle commands to a caller-supplied callback over one channel
 * chosen from preferences: a cloud polling thread, a BLE peripheral or a LAN HTTP server. attach
 * must come first: it tears down any earlier channel, stores the application context, command
 * callback and status provider, creates the PIN, and starts the chosen channel; detach stops
 * everything and clears the callbacks. Every channel sends commands through dispatch, which posts
 * the callback onto the main looper, and reads state through currentStatus. The status fields are
 * volatile because the cloud thread writes them while other threads read them.
 */
package com.pelvador.aruco.remote

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.pelvador.aruco.di.AppContainer
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * 원격 측정 채널(서버 / BLE / Wi-Fi)을 설정에 따라 실행한다.
 */
object MeasurementRemoteHub {
    /**
     * Main-looper handler used by dispatch and by the delayed BLE readiness check, so commands
     * reach onCommand on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var appContext: Context? = null
    private var onCommand: ((Context, RemoteAction) -> Unit)? = null
    private var statusProvider: (() -> RemoteStatus)? = null

    private var lan: MeasurementLanServer? = null

    private var cloudThread: Thread? = null

    private var ble: MeasurementBlePeripheral? = null

    /**
     * The cloud loop checks this on every pass and again before dispatching, so a command polled
     * after detach is dropped.
     */
    @Volatile
    var listening: Boolean = false
        private set

    /** BLE 주변기기가 준비되었는지 */
    @Volatile
    var bleReady: Boolean = false
        private set

    /** BLE·서버·Wi-Fi 시작 실패 사유 */
    @Volatile
    var lastError: String = ""
        private set

    /** 현재 연결 상태 한 줄 */
    @Volatile
    var statusLine: String = ""
        private set

    @Volatile
    var pin: String = "0000"
        private set

    fun attach(
        context: Context,
        onCommand: (Context, RemoteAction) -> Unit,
        status: () -> RemoteStatus
    ) {
        // Tearing down first keeps a second attach from leaving the previous channel running
        // beside the new one.
        detach()
        appContext = context.applicationContext
        this.onCommand = onCommand
        statusProvider = status
        // The PIN is drawn only while it still holds the initial value, so it normally stays fixed
        // across reattaches; nextInt(10000) = 42 gives "0042".
        if (pin == "0000") {
            pin = "%04d".format(Random.nextInt(10000))
        }
        listening = true
        lastError = ""
        // fromPref falls back to SERVER for an unknown stored name.
        when (RemoteLinkMode.fromPref(AppContainer.preferences.remoteLinkMode)) {
            RemoteLinkMode.BLE -> startBle(context.applicationContext)
            RemoteLinkMode.SERVER -> startCloud()
            RemoteLinkMode.WIFI -> startLan()
        }
    }

    fun detach() {
        listening = false
        // interrupt wakes the cloud thread from its 2-second back-off sleep; the loop also exits
        // once listening is false.
        cloudThread?.interrupt()
        cloudThread = null
        ble?.stop()
        ble = null
        lan?.stop()
        lan = null
        onCommand = null
        statusProvider = null
        bleReady = false
    }

    fun toggleFromHardware() {
        dispatch(RemoteAction.TOGGLE)
    }

    /**
     * Without a provider, it reports not ready and not recording.
     */
    fun currentStatus(): RemoteStatus = statusProvider?.invoke()
        ?: RemoteStatus(false, false, "계측 화면이 아닙니다")

    private fun dispatch(action: RemoteAction) {
        // Before any attach there is no context and the command is discarded; after detach
        // onCommand is null, so posted commands do nothing.
        val ctx = appContext ?: return
        main.post { onCommand?.invoke(ctx, action) }
    }

    private fun startCloud() {
        val prefs = AppContainer.preferences
        // On these early returns only the error text is set; listening stays true but no channel
        // runs.
        if (!prefs.isLoggedIn) {
            lastError = "서버 로그인 필요"
            statusLine = lastError
            return
        }
        if (prefs.serverUrl.isBlank()) {
            lastError = "서버 주소 없음"
            statusLine = lastError
            return
        }
        statusLine = "서버 ${prefs.companyCode} · ${prefs.rigId}"
        val api = PelvadorCloudApi(prefs)
        cloudThread = thread(name = "remote-cloud", isDaemon = true) {
            // Each pass sends a heartbeat and then polls one command; there is no sleep after a
            // successful pass, so any wait comes from the API calls.
            while (listening && !Thread.currentThread().isInterrupted) {
                try {
                    api.heartbeat(currentStatus(), currentStatus().sessionId)
                    val cmd = api.pollCommand()
                    if (cmd != null && listening) {
                        dispatch(cmd.action)
                    }
                } catch (_: InterruptedException) {
                    break
                } catch (e: Exception) {
                    lastError = e.message ?: "서버 연결 실패"
                    statusLine = lastError
                    try {
                        Thread.sleep(2_000)
                    } catch (_: InterruptedException) {
                        break
                    }
                }
            }
        }
    }

    private fun startBle(context: Context) {
        ble = MeasurementBlePeripheral(context, ::handleBle).also {
            it.start(pin)
            bleReady = it.ready
            lastError = it.lastError
            statusLine = if (it.ready) "블루투스 PIN $pin" else lastError
        }
        // The readiness and error read right after start are re-read 800 ms later on the main
        // thread; that pass changes statusLine only when the peripheral is ready.
        main.postDelayed({
            val b = ble
            bleReady = b?.ready == true
            lastError = b?.lastError.orEmpty()
            if (bleReady) statusLine = "블루투스 PIN $pin"
        }, 800)
    }

    /**
     * Set by a rejected request so that the next bare query also answers "PIN" once; any accepted
     * request clears it.
     */
    @Volatile
    private var lastPinBad = false

    /** 한 줄 텍스트 프로토콜: 첫 글자는 명령, 이어지는 숫자 최대 4자리는 PIN */
    private fun handleBle(payload: String): ByteArray {
        // An empty payload counts as 'Q'. With PIN 1234, "T1234" toggles and returns status, while
        // "T" alone or "X9999" answers "PIN". "Q" with no digits returns status unless the
        // previous request was rejected.
        val cmd = payload.firstOrNull()?.uppercaseChar() ?: 'Q'
        val pinGiven = payload.drop(1).filter { it.isDigit() }.take(4)
        if ((pinGiven.isNotEmpty() || cmd == 'T') && pinGiven != pin) {
            lastPinBad = true
            return "PIN".toByteArray()
        }
        if (cmd == 'Q' && lastPinBad) {
            lastPinBad = false
            return "PIN".toByteArray()
        }
        lastPinBad = false
        when (cmd) {
            'T' -> dispatch(RemoteAction.TOGGLE)
        }
        return statusPayload()
    }

    /**
     * A wrong PIN gives 403. The recording flag is read before the posted action runs, so it shows
     * the state before the command.
     */
    private fun handleLan(path: String, pinGiven: String): Pair<Int, String> {
        if (pinGiven != pin) {
            return 403 to """{"ok":false,"error":"PIN"}"""
        }
        val st = currentStatus()
        return when (path) {
            "/start" -> {
                dispatch(RemoteAction.START)
                200 to """{"ok":true,"recording":${st.recording}}"""
            }
            "/stop" -> {
                dispatch(RemoteAction.STOP)
                200 to """{"ok":true,"recording":${st.recording}}"""
            }
            "/toggle" -> {
                dispatch(RemoteAction.TOGGLE)
                200 to """{"ok":true,"recording":${st.recording}}"""
            }
            else -> 200 to
                """{"ok":true,"ready":${st.ready},"recording":${st.recording},"message":"${escape(st.message)}"}"""
        }
    }

    private fun startLan() {
        // The IP is looked up before the server starts; if it is blank, the status line reports
        // that no Wi-Fi IP was found.
        val ip = MeasurementLanServer.localIpv4().orEmpty()
        lan = MeasurementLanServer(port = 17890, handler = ::handleLan).also { it.start() }
        statusLine = if (ip.isBlank()) "Wi-Fi IP 없음 · PIN $pin" else "Wi-Fi $ip · PIN $pin"
    }

    private fun statusPayload(): ByteArray {
        val st = currentStatus()
        // The reply looks like "OK,R=1,M=..." with newlines flattened and the message cut to 40
        // characters.
        val m = st.message.replace("\n", " ").take(40)
        return "OK,R=${if (st.recording) "1" else "0"},M=$m".toByteArray()
    }

    /**
     * Backslashes are escaped before quotes so the added backslashes are not doubled, keeping the
     * message valid inside the JSON string.
     */
    private fun escape(s: String): String =
        s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ")

    /**
     * sessionId defaults to empty and is sent with each heartbeat.
     */
    data class RemoteStatus(
        val ready: Boolean,
        val recording: Boolean,
        val message: String,
        val sessionId: String = "",
    )
}
