/*
 * Wraps one pile set's blows and derives count, average, total and a per-blow slot view from them.
 */
package com.pelvador.aruco.engine

import com.pelvador.aruco.domain.model.BlowResult

data class PileSetSession(
    val blows: List<PileSetBlow>,
    val noiseRejected: Int = 0,
    val lastBlowTMs: Long = 0L,
    val lastPhase: String = "대기"
) {
    val blowCount: Int get() = blows.size

    val averageNetMm: Double
        get() = if (blows.isEmpty()) 0.0 else blows.map { it.netSetMm }.average()

    val totalNetMm: Double
        get() = blows.lastOrNull()?.cumulativeSetMm ?: 0.0

    /**
     * Slot n holds the first blow indexed n, or null; indices outside 1..maxBlows are left out.
     */
    fun netByBlow(maxBlows: Int = 5): List<Double?> =
        (1..maxBlows).map { idx -> blows.firstOrNull { it.blowIndex == idx }?.netSetMm }

    fun toBlowResults(): List<BlowResult> = blows.map { it.toBlowResult() }
}
