/*
 * Carries one discovered device's address, pin hint and signal strength.
 */
package com.pelvador.aruco.remote

data class PelvadorBleDevice(val address: String, val pinHint: String, val rssi: Int)
