/*
 * Builds a synthetic vertical-displacement trajectory in millimetres, one sample per frame, from a
 * list of per-blow net sets. A flat lead-in near zero comes first. Each blow then eases in down to
 * an overshoot peak and eases out back to its settled depth. Depths accumulate across blows, and
 * every sample gets small uniform noise from a seeded generator.
 */
package com.pelvador.aruco.simulation

import com.pelvador.aruco.vision.TrajectorySample
import kotlin.math.max
import kotlin.random.Random

/**
 * PDM 5탄 프로파일을 합성 궤적(mm)으로 생성.
 */
object SyntheticTrajectoryGenerator {

    data class Scenario(
        val name: String,
        val targetNetSetsMm: List<Double>,
        val fps: Int = 60,
        val framesPerBlow: Int = 45,
        val reboundRatio: Double = 0.15,
    )

    fun generate(
        scenario: Scenario = standardFiveBlowScenario,
        noiseAmpMm: Double = 0.08,
        seed: Int = 42,
        reboundPerBlowMm: List<Double>? = null,
    ): List<TrajectorySample> {
        val samples = mutableListOf<TrajectorySample>()
        val rand = Random(seed)
        var frame = 0
        /**
         * With 45 frames per blow, the lead-in has 22 frames.
         */
        val leadIn = scenario.framesPerBlow / 2
        repeat(leadIn) {
            samples.add(TrajectorySample(frameIndex = frame++, yMm = 0.0 + noise(rand, noiseAmpMm)))
        }

        var cumulativeMm = 0.0
        for (blowIdx in scenario.targetNetSetsMm.indices) {
            val target = scenario.targetNetSetsMm[blowIdx]
            // For target 7.1 mm and ratio 0.15, the rebound is 1.065 mm; the 0.12 mm floor applies
            // to small targets.
            val rebound = reboundPerBlowMm?.getOrNull(blowIdx)
                ?: max(0.12, scenario.reboundRatio * target)
            // First blow of the standard scenario: the peak is 8.165 mm and the end is 7.1 mm; the
            // next blow starts from 7.1.
            val peak = cumulativeMm + target + rebound
            val end = cumulativeMm + target

            // With 45 frames per blow, the descent takes 15 frames and the rebound takes 30.
            val descendFrames = scenario.framesPerBlow / 3
            // The loop starts at 1, so the start point is not repeated and t = 1 lands exactly on
            // the peak.
            for (i in 1..descendFrames) {
                val t = i.toDouble() / descendFrames
                val y = cumulativeMm + (peak - cumulativeMm) * easeIn(t)
                samples.add(TrajectorySample(frame++, y + noise(rand, noiseAmpMm)))
            }
            val reboundFrames = scenario.framesPerBlow - descendFrames
            for (i in 1..reboundFrames) {
                val t = i.toDouble() / reboundFrames
                val y = peak + (end - peak) * easeOut(t)
                samples.add(TrajectorySample(frame++, y + noise(rand, noiseAmpMm)))
            }
            cumulativeMm = end
        }
        return samples
    }

    /**
     * Its net sets total 30.4 mm.
     */
    val standardFiveBlowScenario: Scenario = Scenario(
        name = "표준 5탄 (PDM 샘플)",
        targetNetSetsMm = listOf(7.1, 5.8, 5.8, 5.2, 6.5),
    )

    /**
     * The noise is uniform in [-amp/2, amp/2), which is ±0.04 mm at the default amplitude.
     */
    private fun noise(rand: Random, amp: Double): Double = (rand.nextDouble() - 0.5) * amp

    private fun easeIn(t: Double): Double = t * t
    private fun easeOut(t: Double): Double = 1.0 - (1.0 - t) * (1.0 - t)

    /**
     * Rounds to one decimal, with ties going to the even digit: 5.86 gives 5.9.
     */
    fun round1(value: Double): Double = kotlin.math.round(value * 10) / 10.0
}
