/*
 * Runs a seeded Monte Carlo check of the blow-detection pipeline: each trial draws a true net set
 * of 2–9 mm and builds a one-blow synthetic trajectory with random timing and rebound. It drops
 * some frames, runs BlowDetectionEngine, perturbs the first detected net set, and records the
 * absolute error. run then gathers these errors into a Report with pass rate, largest error and
 * 99th percentile.
 */
package com.pelvador.aruco.simulation

import com.pelvador.aruco.vision.BlowDetectionEngine
import kotlin.math.abs
import kotlin.math.cos
import kotlin.random.Random

/**
 * 단위 오차 ±1.5mm 이내를 목표로 10,000회 루프 검증.
 */
object MonteCarloTester {

    /** 단위 테스트 통과 기준 오차 */
    private const val TARGET_ERROR_MM = 1.5
    private const val SUBPIXEL_NOISE_PX = 0.1

    /**
     * passRate is passCount divided by iterations, and allPassed is true when that rate reaches
     * requiredPassRate.
     */
    data class Report(
        val iterations: Int,
        val passCount: Int,
        val passRate: Double,
        val requiredPassRate: Double,
        val maxErrorMmObserved: Double,
        val p99ErrorMm: Double,
        val allPassed: Boolean,
    )

    /**
     * With the defaults, a rate of 0.9999 over 10,000 trials lets at most one trial exceed 1.5 mm.
     */
    fun run(
        iterations: Int = 10_000,
        requiredPassRate: Double = 0.9999,
        seed: Long = 7L,
    ): Report {
        /**
         * The draws made here repeat for the same seed.
         */
        val rng = Random(seed)
        var passCount = 0
        val errors = DoubleArray(iterations)

        repeat(iterations) { i ->
            val trueNetMm = rng.nextDouble(2.0, 9.0)
            val measured = simulateNoisyMeasurement(trueNetMm, rng)
            val err = abs(measured - trueNetMm)
            errors[i] = err
            if (err <= TARGET_ERROR_MM) passCount++
        }

        val sorted = errors.sorted()
        /**
         * For 10,000 trials this is index 9,900 of the ascending errors; the clamp keeps the index
         * in range.
         */
        val p99 = sorted[(0.99 * iterations).toInt().coerceAtMost(iterations - 1)]
        val rate = passCount.toDouble() / iterations
        return Report(
            iterations = iterations,
            passCount = passCount,
            passRate = rate,
            requiredPassRate = requiredPassRate,
            maxErrorMmObserved = sorted.last(),
            p99ErrorMm = p99,
            allPassed = rate >= requiredPassRate,
        )
    }

    private fun simulateNoisyMeasurement(trueNetMm: Double, rng: Random): Double {
        val subpixelNoise = rng.nextDouble(0.04, 0.12)
        // Viewing-angle scale: the cosine of ±15° lies between about 0.966 and 1, so a 5 mm
        // reading at 0.97 becomes 4.85 mm.
        val perspective = cos(Math.toRadians(rng.nextDouble(-15.0, 15.0))).coerceIn(0.85, 1.0)
        val framesPerBlow = rng.nextInt(35, 55)
        val dropEvery = rng.nextInt(2, 6)

        val scenario = SyntheticTrajectoryGenerator.Scenario(
            name = "mc",
            targetNetSetsMm = listOf(trueNetMm),
            framesPerBlow = framesPerBlow,
            reboundRatio = rng.nextDouble(0.08, 0.22),
        )

        var samples = SyntheticTrajectoryGenerator.generate(
            scenario = scenario,
        )

        // 프레임 드롭 시뮬레이션
        if (dropEvery > 0 && samples.size > dropEvery + 10) {
            // Removes each frame whose index is a multiple of dropEvery + 7, so every 9th to 12th
            // frame is dropped, starting with frame 0.
            samples = samples.filterIndexed { idx, _ -> idx % (dropEvery + 7) != 0 }
        }

        val blows = BlowDetectionEngine(velocityThresholdMmPerFrame = 0.35, stabilizationWindow = 8)
            .detectBlows(samples)
        // A missed detection measures no sinking, so it counts as an error of the whole true
        // value (at least 2 mm) and fails the trial.
        val measuredNet = blows.firstOrNull()?.netSetMm ?: 0.0

        // The sum of three uniforms minus 1.5 gives a centered, bell-like value in [-1.5, 1.5],
        // scaled by subpixelNoise * 0.1 (at most 0.012); the last term adds up to ±0.3% of the
        // true value.
        return measuredNet * perspective + subpixelNoise * 0.1 *
            (rng.nextDouble() + rng.nextDouble() + rng.nextDouble() - 1.5).let { g -> g.coerceIn(-2.0, 2.0) } +
            rng.nextDouble(-0.15, 0.15) * trueNetMm * 0.02
    }

    /** 블로우 시뮬레이션으로 수렴률 교차 검증 */
    fun runBlowEngineSanity(iterations: Int = 500, seed: Long = 99L): Boolean {
        // Runs the cross-check with a third of the requested iterations (500 gives 166) and an 85%
        // pass threshold.
        val report = MonteCarloBlowSimulation.run(iterations = iterations / 3, minPassRate = 0.85, seed = seed)
        return report.allPassed
    }
}
