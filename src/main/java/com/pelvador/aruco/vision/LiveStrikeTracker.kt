package com.pelvador.aruco.vision

/**
 * 인식된 Y mm 궤적 기록.
 * 노이즈: 최대 7프레임 메디안 + EMA 필터 적용.
 */
class LiveStrikeTracker {
    private var active = false
    private val samples = mutableListOf<TrajectorySample>()
    private var ema: Double? = null
    private val medianBuf = ArrayDeque<Double>()
    private var originY: Double? = null

    @Synchronized
    fun begin() {
        samples.clear()
        medianBuf.clear()
        ema = null
        originY = null
        active = true
    }

    /**
     * @param yMm 세계 Y. null이면 imageYPx * mmPerPixel 로 변환.
     * @return 시작 Y 기준 필터 적용된 Y mm 변화량, 또는 비활성이거나 값이 없으면 null
     */
    @Synchronized
    fun push(yMm: Double?, imageYPx: Double? = null, mmPerPixel: Double? = null): Double? {
        // Returns null when not started or stopped, or with no usable input; a non-positive
        // mmPerPixel counts as no input.
        if (!active) return null
        val raw = when {
            yMm != null -> yMm
            imageYPx != null && mmPerPixel != null && mmPerPixel > 0.0 -> imageYPx * mmPerPixel
            else -> return null
        }
        val filtered = filter(raw)
        // The first filtered value becomes the origin, so the first push returns 0.
        val origin = originY ?: filtered.also { originY = it }
        samples.add(TrajectorySample(samples.size, filtered, System.currentTimeMillis()))
        return filtered - origin
    }

    private fun filter(raw: Double): Double {
        medianBuf.addLast(raw)
        while (medianBuf.size > 7) medianBuf.removeFirst()
        // Below 3 samples the raw value passes through and seeds the EMA.
        if (medianBuf.size < 3) {
            ema = raw
            return raw
        }
        // For an even count this takes the upper median.
        val median = medianBuf.sorted()[medianBuf.size / 2]
        val prev = ema ?: median
        // Each new median moves the EMA by 22%.
        val next = prev * 0.78 + median * 0.22
        ema = next
        return next
    }

    @Synchronized
    fun snapshot(): List<TrajectorySample> = samples.toList()

    @Synchronized
    fun stop(): List<TrajectorySample> {
        // Samples are kept after stop until the next begin.
        active = false
        return samples.toList()
    }

    @get:Synchronized
    val isActive: Boolean get() = active

    @Synchronized
    fun size(): Int = samples.size

    /** 최근 N개의 필터된 Y mm (시작Y 기준 아님, 월드 Y) */
    @Synchronized
    fun recentY(limit: Int = 90): List<Double> {
        if (samples.isEmpty()) return emptyList()
        val from = (samples.size - limit).coerceAtLeast(0)
        return samples.subList(from, samples.size).map { it.yMm }
    }
}
