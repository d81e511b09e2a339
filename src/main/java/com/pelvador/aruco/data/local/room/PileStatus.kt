/*
 * Pile progress states, stored by name as text in PileEntity.status.
 */
package com.pelvador.aruco.data.local.room

enum class PileStatus {
    PENDING,
    IN_PROGRESS,
    COMPLETED,
    ANOMALY
}
