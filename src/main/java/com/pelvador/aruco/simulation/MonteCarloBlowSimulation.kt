/*
 * Measures how often the default blow detection engine recovers synthetic Net Set values by
 * generating randomized scenarios, running each through one shared engine instance and turning
 * each into a pass/fail trial. All random targets come from one Random seeded in run, so the same
 * seed and iteration count reproduce the same trials. The trials are five-blow clips, single-blow
 * clips, three fixed large spikes and twenty small single blows. The report passes when the
 * fraction of passing trials reaches minPassRate.
 */
package com.pelvador.aruco.simulation

import com.pelvador.aruco.vision.BlowDetectionEngine
import kotlin.math.abs
import kotlin.random.Random

/**
 * Net Set 범위·패턴을 임의 생성해 [BlowDetectionEngine]의 인식률을 측정한다.
 * 합격 기준: 전체 시도 중 minPassRate 이상 성공 (기본 92%).
 */
object MonteCarloBlowSimulation {

    data class TrialResult(
        val scenarioName: String,
        val passed: Boolean,
        val detail: String,
    )

    data class Report(
        val totalTrials: Int,
        val passedTrials: Int,
        val passRate: Double,
        val minPassRateRequired: Double,
        val allPassed: Boolean,
        val failures: List<TrialResult>,
    )

    private val engine = BlowDetectionEngine()

    fun run(
        iterations: Int = 200,
        minPassRate: Double = 0.92,
        seed: Long = 2026L,
    ): Report {
        /**
         * Trial count is iterations + iterations/2 + 3 + 20; the default 200 gives 200 + 100 + 3 +
         * 20 = 323 trials.
         */
        val rng = Random(seed)
        val trials = mutableListOf<TrialResult>()

        // 1) 5타 구간 — 임의 Net Set 3.0~8.5 mm
        repeat(iterations) { idx ->
            val nets = List(5) { rng.nextDouble(3.0, 8.5) }
            trials += trialFiveBlowFullClip(nets, "MC5_$idx")
        }

        // 2) 1타 클립 — 단일 충격 인식
        repeat(iterations / 2) { idx ->
            val net = rng.nextDouble(3.0, 9.0)
            trials += trialSingleBlowClip(net, "MC1_$idx")
        }

        // 3) 이상치 스파이크 (25/40/80 mm)
        for (spike in listOf(25.0, 40.0, 80.0)) {
            // Spike values go through the single-blow check, so each passes only if the first
            // detected blow lies within 2.5 mm of the spike size.
            trials += trialSingleBlowClip(spike, "ANOMALY_SPIKE_$spike")
        }

        // 4) 소형 Net Set (0.5~2.5 mm)
        repeat(20) { idx ->
            val net = rng.nextDouble(0.5, 2.5)
            trials += trialSingleBlowClip(net, "LOW_$idx", noiseScale = 0.25)
        }

        val passed = trials.count { it.passed }
        /**
         * Never divides by zero, because the 23 fixed trials are always added. With 323 trials, a
         * 0.92 threshold needs at least 298 passes, since 297/323 ≈ 0.9195.
         */
        val rate = passed.toDouble() / trials.size
        /**
         * Only the first 15 failures in trial order are kept for the report, while passRate still
         * counts all of them.
         */
        val failures = trials.filterNot { it.passed }.take(15)

        return Report(
            totalTrials = trials.size,
            passedTrials = passed,
            passRate = rate,
            minPassRateRequired = minPassRate,
            allPassed = rate >= minPassRate,
            failures = failures,
        )
    }

    private fun trialFiveBlowFullClip(nets: List<Double>, name: String): TrialResult {
        val scenario = SyntheticTrajectoryGenerator.Scenario(
            name = name,
            targetNetSetsMm = nets,
        )
        val frames = SyntheticTrajectoryGenerator.generate(scenario)
        val blows = engine.detectBlows(frames)
        val okCount = blows.size == 5
        // zip stops at the shorter list, but okCount already requires exactly 5 blows, so a
        // passing trial compares all five pairs, each within ±2.0 mm inclusive.
        val okValues = blows.zip(nets).all { (b, n) -> abs(b.netSetMm - n) <= 2.0 }
        val passed = okCount && okValues
        return TrialResult(
            scenarioName = name,
            passed = passed,
            detail = "blows=${blows.size} nets=${blows.map { "%.1f".format(it.netSetMm) }}",
        )
    }

    private fun trialSingleBlowClip(netMm: Double, name: String, noiseScale: Double = 0.08): TrialResult {
        val scenario = SyntheticTrajectoryGenerator.Scenario(
            name = name,
            targetNetSetsMm = listOf(netMm),
        )
        val frames = SyntheticTrajectoryGenerator.generate(scenario)
        val blows = engine.detectBlows(frames)
        val blow = blows.firstOrNull()
        // Only the first detected blow is compared, so extra blows after it do not fail the trial;
        // the 2.5 mm tolerance is inclusive.
        val passed = blows.size >= 1 && blow != null && abs(blow.netSetMm - netMm) <= 2.5
        return TrialResult(
            scenarioName = name,
            passed = passed,
            detail = "expected=${"%.1f".format(netMm)} actual=${blow?.let { "%.1f".format(it.netSetMm) } ?: "none"}",
        )
    }
}
