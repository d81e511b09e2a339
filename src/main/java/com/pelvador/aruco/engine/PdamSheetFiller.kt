package com.pelvador.aruco.engine

/**
 * PDAM 시트 자동 측정 열(1~5타) 채움.
 *
 * 실패타(blowNetMm=null)는 합·평균에서 제외.
 */
object PdamSheetFiller {

    /** 기본 타수 */
    const val STANDARD_BLOW_COUNT = 5

    data class AutoMeasureColumns(
        /** 타별 유효관입 순설량(mm). null = 해당 타 인식 실패 */
        val blowNetMm: List<Double?>,
        /** 타별 스냅백(reboundMm). null = 해당 타 없음 */
        val blowReboundMm: List<Double?>,
        /** 타별 끝설(봉우리) 도달치(peakSetMm). null = 해당 타 없음 */
        val blowPeakMm: List<Double?>,
        val averageNetMm: Double,
        val totalNetMm: Double,
    ) {
        /** 시트 기록용: null → 공백. 그 외 소수 1자리 반올림. */
        fun blowNetRounded(): List<String> = blowNetMm.map { round1OrEmpty(it) }
        /**
         * Unlike the per-blow cells, a session with no recognized blow prints "0.0" here, not a
         * blank.
         */
        fun averageRounded(): String = round1(averageNetMm)
        fun totalRounded(): String = round1(totalNetMm)
    }

    fun fromSession(session: PileSetSession, blowCount: Int = STANDARD_BLOW_COUNT): AutoMeasureColumns {
        val perBlow = session.netByBlow(blowCount)
        val filled = perBlow.filterNotNull()
        // List.average() of an empty list is NaN, so a session with no recognized blow gets 0.0
        // here; sum() of an empty list is already 0.0.
        val average = if (filled.isEmpty()) 0.0 else filled.average()
        val total = filled.sum()
        // Always blowCount entries. A missing blowIndex gives null, and with duplicate indices the
        // first match wins.
        val rebound = (1..blowCount).map { idx ->
            session.blows.firstOrNull { it.blowIndex == idx }?.reboundMm
        }
        val peak = (1..blowCount).map { idx ->
            session.blows.firstOrNull { it.blowIndex == idx }?.peakSetMm
        }
        return AutoMeasureColumns(
            blowNetMm = perBlow,
            blowReboundMm = rebound,
            blowPeakMm = peak,
            averageNetMm = average,
            totalNetMm = total,
        )
    }

    /** 시트 직접 입력용 — 소수 1자리까지 반올림 (24.04 → "24.0") */
    fun round1(value: Double): String = String.format("%.1f", Math.round(value * 10) / 10.0)

    private fun round1OrEmpty(value: Double?): String = value?.let { round1(it) } ?: ""
}
