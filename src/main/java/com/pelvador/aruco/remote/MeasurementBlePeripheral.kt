package com.pelvador.aruco.remote

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context

/**
 * 삼각대 폰(서버) 쪽 BLE: MeasurementBleClient가 명령 특성에 한 줄 명령을 쓰면 handler를 돌려
 * 답을 보관하고, 이어지는 읽기에 그 답을 돌려준다.
 */
class MeasurementBlePeripheral(
    private val context: Context,
    private val handler: (String) -> ByteArray,
) {
    /** GATT 서버와 광고가 모두 시작되었는지 */
    @Volatile
    var ready: Boolean = false
        private set

    /** 시작하지 못한 사유 */
    @Volatile
    var lastError: String = ""
        private set

    private var server: BluetoothGattServer? = null
    private var advertiser: BluetoothLeAdvertiser? = null

    // The client writes a command and then reads; the read gets the answer to that write.
    @Volatile
    private var answer: ByteArray = ByteArray(0)

    private val gattCallback = object : BluetoothGattServerCallback() {
        @SuppressLint("MissingPermission")
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray,
        ) {
            answer = handler(String(value, Charsets.UTF_8))
            if (responseNeeded) {
                server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            }
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicReadRequest(
            device: BluetoothDevice, requestId: Int, offset: Int,
            characteristic: BluetoothGattCharacteristic,
        ) {
            // An answer longer than one packet is read in pieces, each asking from its offset.
            val a = answer
            server?.sendResponse(
                device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                a.copyOfRange(offset.coerceIn(0, a.size), a.size),
            )
        }
    }

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            lastError = ""
            ready = true
        }

        override fun onStartFailure(errorCode: Int) {
            lastError = "블루투스 광고 실패 ($errorCode)"
            ready = false
        }
    }

    @SuppressLint("MissingPermission")
    fun start(pin: String) {
        ready = false
        if (!PelvadorBle.hasPermissions(context)) {
            lastError = "블루투스 권한 필요"
            return
        }
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = manager.adapter
        if (adapter == null) {
            lastError = "블루투스 없음"
            return
        }
        if (!adapter.isEnabled) {
            lastError = "블루투스를 켜 주세요"
            return
        }
        val adv = adapter.bluetoothLeAdvertiser
        if (adv == null) {
            lastError = "이 폰은 블루투스 광고를 지원하지 않습니다"
            return
        }
        val gatt = manager.openGattServer(context, gattCallback)
        if (gatt == null) {
            lastError = "블루투스 서버 시작 실패"
            return
        }
        server = gatt
        val service = BluetoothGattService(PelvadorBle.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                PelvadorBle.COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_WRITE or BluetoothGattCharacteristic.PERMISSION_READ,
            ),
        )
        gatt.addService(service)

        advertiser = adv
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setConnectable(true)
            .setTimeout(0)
            .build()
        val data = AdvertiseData.Builder().addServiceUuid(PelvadorBle.SERVICE_PARCEL).build()
        // The 128-bit UUID twice (service list and service data) overflows one 31-byte packet, so
        // the PIN goes in the scan response, which the client's active scan merges into its record.
        val scanResponse = AdvertiseData.Builder()
            .addServiceData(PelvadorBle.SERVICE_PARCEL, pin.toByteArray(Charsets.UTF_8))
            .build()
        adv.startAdvertising(settings, data, scanResponse, advertiseCallback)
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        ready = false
        // Permission may have been revoked meanwhile; the handles are dropped regardless.
        try { advertiser?.stopAdvertising(advertiseCallback) } catch (_: Exception) {}
        try { server?.close() } catch (_: Exception) {}
        advertiser = null
        server = null
    }
}
