/*
 * Tells whether the current time, taken in the Seoul zone, is past a fixed deadline.
 */
package com.pelvador.aruco

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

object TestLock {
    private val zone = ZoneId.of("Asia/Seoul")
    private val deadline = LocalDateTime.of(2026, 12, 31, 23, 59, 59).atZone(zone)

    fun isExpired(): Boolean = ZonedDateTime.now(zone).isAfter(deadline)

    const val LABEL = "2026-12-31"
}
