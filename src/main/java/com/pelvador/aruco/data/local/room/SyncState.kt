/*
 * Lists the two upload states; StrikeRecordEntity stores one of them by its name as text.
 */
package com.pelvador.aruco.data.local.room

enum class SyncState {
    PENDING_UPLOAD,
    SYNCED
}
