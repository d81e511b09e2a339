/*
 * Tests MeasurementRemoteHub in BLE mode under Robolectric. Without permissions, attach only
 * records an error; with permissions and an enabled adapter, it advertises and shows its PIN. A
 * client's write and the read that follows are replayed on the shadow GATT server, which is
 * fetched by reflection. The test checks that a command with the right PIN is answered and
 * delivered to onCommand through the main looper, that wrong or missing PINs are refused, and that
 * detaching closes the server.
 */
package com.pelvador.aruco.remote

import android.app.Application
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvador.aruco.di.AppContainer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BleLinkTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Collects every action the hub passes to onCommand, in order.
     */
    private val actions = mutableListOf<RemoteAction>()

    /**
     * The status message supplied here is what each OK answer repeats after M=.
     */
    private fun attach() = MeasurementRemoteHub.attach(
        app,
        onCommand = { _, a -> actions += a },
        status = { MeasurementRemoteHub.RemoteStatus(true, false, "계측 준비") },
    )

    /**
     * The hub is a singleton object, so it is detached after each test to leave nothing running
     * for the next one.
     */
    @After
    fun detachHub() = MeasurementRemoteHub.detach()

    @Test
    fun aWriteIsAnsweredByTheNextReadThroughTheHubAndAWrongPinIsRefused() {
        AppContainer.preferences.remoteLinkMode = "BLE"
        attach()
        // Bluetooth permissions are not yet granted, so attach stops at the permission error.
        assertEquals("블루투스 권한 필요", MeasurementRemoteHub.lastError)

        shadowOf(app).grantPermissions(*PelvadorBle.PERMISSIONS)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        attach()
        // The advertiser reports on the main looper; the hub reads the outcome 800 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(MeasurementRemoteHub.bleReady)
        val pin = MeasurementRemoteHub.pin
        assertEquals("블루투스 PIN $pin", MeasurementRemoteHub.statusLine)

        // Robolectric links no client to a GATT server, so the client's write and read are played on it.
        val peripheral = MeasurementRemoteHub::class.java.getDeclaredField("ble")
            .apply { isAccessible = true }.get(MeasurementRemoteHub)
        val server = MeasurementBlePeripheral::class.java.getDeclaredField("server")
            .apply { isAccessible = true }.get(peripheral) as BluetoothGattServer
        val gatt = shadowOf(server)
        val command = server.getService(PelvadorBle.SERVICE).getCharacteristic(PelvadorBle.COMMAND)
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        fun exchange(cmd: String): String {
            // Request id 1, not a prepared write, response needed, offset 0; the answer comes from
            // the separate read that follows, as with a real client.
            gatt.notifyOnCharacteristicWriteRequest(device, 1, command, false, true, 0, cmd.toByteArray())
            gatt.gattServerCallback.onCharacteristicReadRequest(device, 2, 0, command)
            // The last response the shadow server sent is the answer to that read.
            return String(gatt.responses.last())
        }

        assertEquals("OK,R=0,M=계측 준비", exchange("T$pin"))
        // The toggle reaches onCommand only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(RemoteAction.TOGGLE), actions)

        // For PIN 0042 this gives 0043, and for 9999 it wraps to 0000, so it differs from the real
        // PIN.
        val wrong = "%04d".format((pin.toInt() + 1) % 10000)
        assertEquals("PIN", exchange("T$wrong"))
        assertEquals("PIN", exchange("T"))
        // The query after a refused command repeats the refusal once, then answers the status again.
        assertEquals("PIN", exchange("Q"))
        assertEquals("OK,R=0,M=계측 준비", exchange("Q"))
        shadowOf(Looper.getMainLooper()).idle()
        // None of the refused commands added an action.
        assertEquals(listOf(RemoteAction.TOGGLE), actions)

        MeasurementRemoteHub.detach()
        // Detaching closes the GATT server and clears readiness.
        assertTrue(gatt.isClosed)
        assertFalse(MeasurementRemoteHub.bleReady)
    }
}
