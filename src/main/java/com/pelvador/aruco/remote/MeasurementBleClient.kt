/*
 * Scans for BLE devices advertising a fixed service, connects to one as a GATT client, and
 * exchanges short text commands through a single command characteristic. Scan results go into a
 * map keyed by device address, which devices() returns strongest signal first. connect must
 * succeed before toggle or query, each of which writes a command and then reads the same
 * characteristic back, and parse turns the read body into a Result. The gatt handle, command
 * characteristic, connected flag and one response-waiter slot are shared by all calls, so a
 * command started before the previous one finishes replaces its waiter.
 */
package com.pelvador.aruco.remote

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.text.Charsets
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 삼각대 폰(서버)의 GATT에 클라이언트로 연결해 명령을 보내고 응답을 받는다.
 */
object MeasurementBleClient {

    /**
     * ok says whether the step succeeded, recording is the server-reported state and is only set
     * true by parse, and message is the text to show the user.
     */
    data class Result(val ok: Boolean, val recording: Boolean, val message: String)

    /**
     * Scan updates are posted here so onUpdate runs on the main thread, and connectGatt is posted
     * here as well.
     */
    private val main = Handler(Looper.getMainLooper())

    // ── 스캔 결과 ───────────────────────────────────────────────────────────
    private val found = ConcurrentHashMap<String, PelvadorBleDevice>()
    /**
     * Higher RSSI is stronger, so a device at -40 is listed before one at -70.
     */
    fun devices(): List<PelvadorBleDevice> = found.values.sortedByDescending { it.rssi }

    /**
     * Kept so that stopScan can hand the scanner the same callback instance it was started with.
     */
    private var scanCallback: ScanCallback? = null

    @SuppressLint("MissingPermission")
    fun startScan(context: Context, onUpdate: () -> Unit) {
        // Stopping first keeps at most one scan callback active, and clearing drops entries from
        // an earlier scan.
        stopScan(context)
        found.clear()
        // Without permission it returns silently: onUpdate is never called and the list stays
        // empty.
        if (!PelvadorBle.hasPermissions(context)) return
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter ?: return
        val scanner = adapter.bluetoothLeScanner ?: return
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // The display name is the service data under SERVICE_PARCEL decoded as UTF-8, or
                // an empty string when the advertisement has none.
                val name = result.scanRecord?.getServiceData(PelvadorBle.SERVICE_PARCEL)
                    ?.let { String(it, Charsets.UTF_8) } ?: ""
                // Keying by address makes repeated advertisements overwrite one entry with the
                // latest RSSI instead of adding duplicates.
                found[result.device.address] =
                    PelvadorBleDevice(result.device.address, name, result.rssi)
                main.post(onUpdate)
            }
            // A failed scan changes nothing in the list but still tells the caller to refresh.
            override fun onScanFailed(errorCode: Int) { main.post(onUpdate) }
        }
        scanCallback = cb
        val filter = ScanFilter.Builder().setServiceUuid(PelvadorBle.SERVICE_PARCEL).build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filter), settings, cb)
    }

    @SuppressLint("MissingPermission")
    fun stopScan(context: Context) {
        // No-op when no scan is running; the field is cleared before the permission check, so a
        // later call will not try again.
        val cb = scanCallback ?: return
        scanCallback = null
        if (!PelvadorBle.hasPermissions(context)) return
        // Exceptions thrown by the Bluetooth stack while stopping are swallowed.
        try {
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            adapter?.bluetoothLeScanner?.stopScan(cb)
        } catch (_: Exception) {}
    }

    // ── 연결 ────────────────────────────────────────────────────────────────
    private var gatt: BluetoothGatt? = null
    private var commandChar: BluetoothGattCharacteristic? = null
    /**
     * True only after service discovery found the command characteristic; writeCommand and
     * readStatus refuse to run otherwise.
     */
    private var connected = false

    // 명령 1개당 대기자 1명 — 응답(또는 타임아웃/끊김) 한 번만 소비한다.
    private var responseWaiter: ((Result) -> Unit)? = null

    @SuppressLint("MissingPermission")
    suspend fun connect(context: Context, address: String): Result {
        // Drops any earlier link so the shared fields belong only to the new connection.
        disconnect()
        if (!PelvadorBle.hasPermissions(context))
            return Result(false, false, "블루투스 권한 필요")
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            ?: return Result(false, false, "블루투스 없음")
        if (!adapter.isEnabled) return Result(false, false, "블루투스를 켜 주세요")
        val device: BluetoothDevice = try {
            adapter.getRemoteDevice(address)
        } catch (e: Exception) {
            return Result(false, false, "장치를 찾을 수 없음")
        }

        // Connection and service discovery together get 8 seconds; on timeout the result is null
        // and the failure branch below runs.
        val ok = withTimeoutOrNull(8000L) {
            suspendCancellableCoroutine { cont ->
                // 콜백은 멱등 — 첫 판정만 유효, 이후 재호출은 무시한다.
                var resumed = false
                // A disconnect callback can arrive after discovery has already resumed, or after
                // the timeout, so only the first outcome is delivered.
                fun resumeOnce(value: Boolean) {
                    if (!resumed && cont.isActive) { resumed = true; cont.resume(value) }
                }
                val callback = object : BluetoothGattCallback() {
                    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                        when (newState) {
                            // Discovery is started only once the link is up; its result arrives in
                            // onServicesDiscovered.
                            BluetoothProfile.STATE_CONNECTED -> g.discoverServices()
                            BluetoothProfile.STATE_DISCONNECTED -> {
                                connected = false
                                resumeOnce(false)
                            }
                        }
                    }
                    // Resumes true only when both the service and the command characteristic are
                    // found.
                    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                        val char = g.getService(PelvadorBle.SERVICE)
                            ?.getCharacteristic(PelvadorBle.COMMAND)
                        commandChar = char
                        connected = char != null
                        gatt = g
                        resumeOnce(char != null)
                    }
                    // In the write-then-read flow this resumes writeCommand; readStatus then
                    // installs a fresh waiter for the read.
                    override fun onCharacteristicWrite(
                        g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int,
                    ) {
                        // 쓰기 완료: 대기자를 소비하고 전송 결과만 알린다. 최종 판정은 READ에서.
                        val waiter = responseWaiter
                        responseWaiter = null
                        waiter?.invoke(
                            if (status == BluetoothGatt.GATT_SUCCESS) Result(true, false, "sent")
                            else Result(false, false, "거부됨"),
                        )
                    }
                    override fun onCharacteristicRead(
                        g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int,
                    ) {
                        // 결과 판정은 오직 여기서만(소비+파싱). value null 가드.
                        val waiter = responseWaiter
                        responseWaiter = null
                        val body = characteristic.value?.toString(Charsets.UTF_8) ?: ""
                        waiter?.invoke(parse(body, status == BluetoothGatt.GATT_SUCCESS))
                    }
                }
                // connectGatt는 메인 스레드에서 호출한다.
                main.post {
                    // Storing the handle here as well lets disconnect close a link that is still
                    // connecting when the wait is cancelled.
                    gatt = device.connectGatt(context.applicationContext, false, callback)
                }
                // Cancellation, including the 8-second timeout, tears down the half-open link.
                cont.invokeOnCancellation { disconnect() }
            }
        }
        return if (ok == true) Result(true, false, "연결됨")
        else {
            // Clears any handle left from the failed attempt before reporting.
            disconnect()
            Result(false, false, "연결 실패 · 삼각대 폰 계측 화면이 열려 있는지 확인")
        }
    }

    /** 시작↔중단: 명령을 쓴 뒤 상태를 읽어 응답의 R= 값을 반환(서버가 판정). */
    @SuppressLint("MissingPermission")
    suspend fun toggle(pin: String): Result {
        // For pin "1234" this sends "T1234"; the status is read only if the write was
        // acknowledged.
        val sent = writeCommand("T$pin")
        if (!sent.ok) return sent
        return readStatus()
    }

    /** 상태 조회: 명령을 쓴 뒤 상태를 읽어 반환한다. */
    @SuppressLint("MissingPermission")
    suspend fun query(pin: String): Result {
        // Same as toggle but with the prefix Q, so "1234" becomes "Q1234".
        val sent = writeCommand("Q$pin")
        if (!sent.ok) return sent
        return readStatus()
    }

    /**
     * 주소로 연결해 녹화를 요청한 상태로 맞추고 끊는다. 블로킹이므로 IO 스레드에서 부른다.
     * 성공이면 null, 실패면 그 단계의 메시지.
     */
    fun sendBlocking(context: Context, address: String, pin: String, action: RemoteAction): String? =
        runBlocking {
            val link = connect(context, address)
            if (!link.ok) return@runBlocking link.message
            try {
                // The link only knows toggle and query, so the current state decides whether a
                // toggle is needed to reach START or STOP.
                val now = query(pin)
                if (!now.ok) return@runBlocking now.message
                // For example, TOGGLE while the server reports recording=true gives want=false.
                val want = when (action) {
                    RemoteAction.START -> true
                    RemoteAction.STOP -> false
                    RemoteAction.TOGGLE -> !now.recording
                }
                // Already in the wanted state, so it returns success without sending a toggle.
                if (now.recording == want) return@runBlocking null
                val done = toggle(pin)
                if (done.ok) null else done.message
            } finally {
                // Runs on every return path above, so the link never outlives this call.
                disconnect()
            }
        }

    @SuppressLint("MissingPermission")
    private suspend fun writeCommand(cmd: String): Result {
        val g = gatt
        val c = commandChar
        // All three must hold, which only happens after a successful connect.
        if (g == null || c == null || !connected)
            return Result(false, false, "먼저 계측 폰을 선택하세요")
        return withTimeoutOrNull(4000L) {
            suspendCancellableCoroutine { cont ->
                // 대기자는 코루틴이 아직 활성일 때만 재개한다.
                responseWaiter = { r -> if (cont.isActive) cont.resume(r) }
                // WRITE_TYPE_DEFAULT requests an acknowledged write, which is what makes
                // onCharacteristicWrite fire.
                @Suppress("DEPRECATION")
                c.value = cmd.toByteArray(Charsets.UTF_8)
                c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                @Suppress("DEPRECATION")
                val started = g.writeCharacteristic(c)
                // If the stack refuses to queue the write, no callback will come, so the waiter is
                // cleared and the result returned at once.
                if (!started) {
                    responseWaiter = null
                    if (cont.isActive) cont.resume(Result(false, false, "전송 실패"))
                }
            }
        } ?: Result(false, false, "응답 없음")
    }

    // ── 상태 읽기: 특성 값을 1회 읽어 파싱한다. ─────────────────────────────
    @SuppressLint("MissingPermission")
    private suspend fun readStatus(): Result {
        val g = gatt
        val c = commandChar
        if (g == null || c == null || !connected)
            return Result(false, false, "연결이 끊겼습니다")
        // A read that gets no callback within 4 seconds ends as a failed Result.
        return withTimeoutOrNull(4000L) {
            suspendCancellableCoroutine { cont ->
                responseWaiter = { r -> if (cont.isActive) cont.resume(r) }
                @Suppress("DEPRECATION")
                val started = g.readCharacteristic(c)
                if (!started) {
                    responseWaiter = null
                    if (cont.isActive) cont.resume(Result(false, false, "상태 읽기 실패"))
                }
            }
        } ?: Result(false, false, "상태 응답 없음")
    }

    // 서버 응답 "R=<0|1> M=<msg>" 파싱. 결과 판정은 READ 응답에서만 온다.
    internal fun parse(body: String, readOk: Boolean): Result = when {
        // Checks run in order: read failure first, then the PIN and NO prefixes, and any other
        // body counts as success.
        !readOk -> Result(false, false, "거부됨")
        body.startsWith("PIN") -> Result(false, false, "PIN이 다릅니다")
        body.startsWith("NO") -> Result(false, false, "계측 화면이 아닙니다")
        else -> {
            val recording = body.contains("R=1")
            // "R=1 M=" has a blank message and falls back to the recording label, while "R=0
            // M=ready" gives recording=false and "ready".
            val message = body.substringAfter("M=", "").ifBlank { if (recording) "녹화 중" else "대기" }
            Result(true, recording, message)
        }
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        connected = false
        commandChar = null
        // A command still waiting is not resumed here and ends through its own 4-second timeout.
        responseWaiter = null
        // disconnect ends the link and close releases the handle; exceptions from either are
        // ignored.
        try { gatt?.disconnect(); gatt?.close() } catch (_: Exception) {}
        gatt = null
    }
}
