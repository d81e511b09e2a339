/*
 * Holds the BLE service and command UUIDs, the service UUID wrapped as a ParcelUuid, and the
 * Bluetooth scan, connect and advertise permissions, and checks whether all of those permissions
 * are granted.
 */
package com.pelvador.aruco.remote

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import java.util.UUID

object PelvadorBle {
    val SERVICE: UUID = UUID.fromString("a7c0e001-4b1e-4d9c-9f11-7e0a1b2c3d4e")
    val COMMAND: UUID = UUID.fromString("a7c0e002-4b1e-4d9c-9f11-7e0a1b2c3d4e")
    val SERVICE_PARCEL = ParcelUuid(SERVICE)

    val PERMISSIONS: Array<String> = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_ADVERTISE,
    )

    /**
     * Returns false as soon as one of the three permissions is denied, so true means scanning,
     * connecting and advertising are all allowed.
     */
    fun hasPermissions(context: Context): Boolean =
        PERMISSIONS.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
}
