/*
 * Smooths the sample y values with a centred moving average, derives a noise-scaled gross
 * threshold from the warm-up frames, then scans forward for frames rising above a rolling
 * baseline. For each candidate it follows the peak until a plateau or rebound, averages a settle
 * window after it, and accepts a blow only when the gross, net and stability checks all pass. An
 * accepted blow moves the baseline to the settled mean and skips ahead by a frame or time gap. The
 * result is a PileSetSession with the blows, the noise count, the last blow end time and the last
 * state label.
 */
package com.pelvador.aruco.engine

import com.pelvador.aruco.vision.TrajectorySample
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 말뚝 항타 순설량 검출 엔진.
 *
 * - 충격 = 궤적 피크(최대 관입 지점)
 * - 회복 = 피크 이후 안정 구간
 * - 순관입량 = 충격 직전 기준선과 회복 후 안정 구간 평균의 차이
 */
class PileSetEngine(
    private val smoothWindow: Int = 5,
    private val settleWindow: Int = 10,
    private val warmupFrames: Int = 8,
    private val minGrossMm: Double = 0.080,
    private val minNetMm: Double = 0.050,
    private val minFirstNetMm: Double = 0.050,
    private val settleVelocityMm: Double = 0.045,
    private val minImpactFrames: Int = 2,
    private val minGapFrames: Int = 10,
    private val maxBlowFrames: Int = 120,
    private val maxBlows: Int = 5,
    /** 실행 중 연속 타 최소 간격(ms). 시간 기반 게이트. 0이면 미적용. */
    private val minGapMs: Long = 0L,
) {
    fun analyze(samples: List<TrajectorySample>): PileSetSession {
        // With the defaults this needs at least 8 + 10 + 4 = 22 samples, so the warm-up and one
        // settle window fit.
        if (samples.size < warmupFrames + settleWindow + 4) {
            return PileSetSession(emptyList(), lastPhase = "샘플 부족")
        }
        val raw = samples.map { it.yMm }
        val s = smooth(raw, smoothWindow)
        val blows = mutableListOf<PileSetBlow>()

        val warmup = s.take(warmupFrames)
        val warmupBaseline = warmup.average()
        val noiseStd = std(warmup)
        // For example, a warm-up std of 0.03 gives 0.12, while a std of 0.01 keeps the 0.080
        // floor.
        val gross = max(minGrossMm, noiseStd * 4.0)

        var i = warmupFrames
        var noiseCount = 0
        var lastBlowEndMs = 0L
        var nextAllowedMs = 0L   // 시간 기반 다음 타 허용 시각
        // Whatever maxBlows says, at least 1 and at most 12 blows are collected.
        val maxBlowCount = maxBlows.coerceIn(1, 12)
        var currentBaseline = warmupBaseline
        var state = "대기"

        while (i < s.size - 2 && blows.size < maxBlowCount) {
            // 시간 기반 게이트 — minGapMs 간격 유지
            if (minGapMs > 0 && timeMs(samples, i) < nextAllowedMs) {
                i++
                state = "쿨다운"
                continue
            }

            // A rise must be at least 45% of gross above the baseline, e.g. 0.036 mm when gross is
            // 0.080.
            val rising = s[i] > s[i - 1] && s[i] - currentBaseline >= gross * 0.45
            if (!rising) {
                val start = max(0, i - warmupFrames)
                // The baseline is refreshed only every fourth frame, as the mean of up to
                // warmupFrames + 1 frames ending at i.
                if (i % 4 == 0) {
                    currentBaseline = s.subList(start, i + 1).average()
                }
                i++
                continue
            }

            var peakVal = s[i]
            var peakIdx = i
            var staleFrames = 0
            var j = i + 1
            // The peak search is bounded by maxBlowFrames and ends on a flat stretch after the
            // peak or on a slow rebound of at least 25% of gross.
            while (j < s.size && j - i <= maxBlowFrames) {
                if (s[j] > peakVal) {
                    peakVal = s[j]
                    peakIdx = j
                    staleFrames = 0
                } else if (j > peakIdx) {
                    staleFrames++
                }
                val velocity = s[j] - s[j - 1]
                val rebounding = j - peakIdx >= 2 && peakVal - s[j] >= gross * 0.25
                val plateau = abs(velocity) < settleVelocityMm && j - peakIdx >= 2 && staleFrames >= 2
                val longImpact = j - i >= minImpactFrames && plateau
                if (longImpact || (rebounding && abs(velocity) < settleVelocityMm * 1.5)) {
                    break
                }
                j++
            }
            // The settle window starts where the search stopped but never before the frame after
            // the peak.
            val settleStart = min(s.size - 1, max(j, peakIdx + 1))
            val settleEnd = min(s.size, settleStart + settleWindow)
            if (settleEnd <= settleStart) {
                i++
                continue
            }

            val settleVals = s.subList(settleStart, settleEnd)
            val settleMean = settleVals.average()
            val settleStd = std(settleVals)
            val trend = if (settleVals.size >= 2) {
                abs(settleVals.last() - settleVals.first()) / (settleVals.size - 1)
            } else {
                0.0
            }

            // A window still drifting by more than three times the settle velocity per frame is
            // retried from j, unless too few frames remain for a full window.
            if (trend > settleVelocityMm * 3 && j < s.size - settleWindow) {
                i = j
                state = "아직 흔들림"
                continue
            }

            val grossDrop = peakVal - currentBaseline
            val changeFromBaseline = settleMean - currentBaseline
            val reboundMm = max(0.0, peakVal - settleMean)
            var netThreshold = minNetMm
            if (blows.isEmpty()) {
                netThreshold = max(netThreshold, minFirstNetMm)
            }
            val passGross = grossDrop >= gross
            val passNet = changeFromBaseline >= netThreshold
            // The change must also stand clear of the settle window's own scatter, 1.2 times its
            // std.
            val passStability = abs(changeFromBaseline) >= max(netThreshold, settleStd * 1.2)

            // peakIdx > i rejects candidates whose highest point is the starting frame itself.
            if (passGross && passNet && passStability && peakIdx > i) {
                val blowIndex = blows.size + 1
                blows.add(
                    PileSetBlow(
                        blowIndex = blowIndex,
                        peakSetMm = grossDrop,
                        reboundMm = reboundMm,
                        netSetMm = changeFromBaseline,
                        cumulativeSetMm = settleMean - warmupBaseline,
                    ),
                )
                lastBlowEndMs = timeMs(samples, min(settleEnd, samples.lastIndex))
                nextAllowedMs = lastBlowEndMs + minGapMs
                state = "${blowIndex}타 인정"
                // With time gating, scanning resumes right after the settle window; otherwise
                // minGapFrames more frames are skipped.
                i = if (minGapMs > 0) settleEnd else settleEnd + minGapFrames
                // Later blows are measured from this settled level, so netSetMm is per blow while
                // cumulativeSetMm stays relative to warmupBaseline.
                currentBaseline = settleMean
                continue
            }

            // A rejected candidate advances only one frame, so the same rise can be re-examined
            // from the next frame.
            if (grossDrop >= gross * 0.4) {
                noiseCount++
                state = "노이즈"
            }
            i++
        }

        return PileSetSession(
            blows = blows,
            noiseRejected = noiseCount,
            lastBlowTMs = lastBlowEndMs,
            lastPhase = state,
        )
    }

    private fun timeMs(samples: List<TrajectorySample>, i: Int): Long {
        val t = samples[i].tMs
        // Without a positive timestamp, time is taken as frameIndex times 33.
        return if (t > 0L) t else samples[i].frameIndex * 33L
    }

    private fun std(values: List<Double>): Double {
        if (values.size < 2) return 0.0
        val mean = values.average()
        var sum = 0.0
        for (v in values) {
            val d = v - mean
            sum += d * d
        }
        // Uses the n - 1 divisor, so two values give the sample standard deviation.
        return sqrt(sum / (values.size - 1))
    }

    private fun smooth(values: List<Double>, w: Int): List<Double> {
        if (values.isEmpty() || w <= 1) return values
        // Edge windows are truncated, e.g. with w = 5 index 0 averages indices 0 to 2.
        val half = w / 2
        return values.indices.map { idx ->
            val a = (idx - half).coerceAtLeast(0)
            val b = (idx + half + 1).coerceAtMost(values.size)
            values.subList(a, b).average()
        }
    }
}
