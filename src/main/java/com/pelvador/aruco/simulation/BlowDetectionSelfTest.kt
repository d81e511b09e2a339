/*
 * Runs the standard five-blow synthetic scenario through a blow detection engine and grades the
 * result as a list of named checks, with allPassed true only when every check passes. It checks
 * the blow count against the number of targets, checks each target's detected Net Set within ±1.5
 * mm, and compares the last blow's cumulative set with the sum of the targets.
 */
package com.pelvador.aruco.simulation

import com.pelvador.aruco.vision.BlowDetectionEngine

/**
 * 실기기 없이 파이프라인 로직을 검증하는 스모크 테스트.
 */
object BlowDetectionSelfTest {

    data class Check(
        val name: String,
        val passed: Boolean,
        val expected: String,
        val actual: String,
    )

    data class Result(
        val allPassed: Boolean,
        val checks: List<Check>,
    )

    fun run(): Result {
        val scenario = SyntheticTrajectoryGenerator.standardFiveBlowScenario
        val frames = SyntheticTrajectoryGenerator.generate(scenario)
        val blows = BlowDetectionEngine(0.35, 8).detectBlows(frames)

        val checks = mutableListOf<Check>()

        checks += Check(
            name = "타격 횟수",
            passed = blows.size == scenario.targetNetSetsMm.size,
            expected = "${scenario.targetNetSetsMm.size}타",
            actual = "${blows.size}타",
        )

        scenario.targetNetSetsMm.forEachIndexed { idx, expected ->
            val blow = blows.getOrNull(idx)
            // A missing blow fails only its own check and the loop moves on; e.g. 3 detected blows
            // against 5 targets gives failing checks #4 and #5 marked "없음".
            if (blow == null) {
                checks += Check("타격 #${idx + 1} Net Set", false, "%.1f mm".format(expected), "없음")
                return@forEachIndexed
            }
            // Blows are matched to targets purely by index, so one extra or dropped early blow
            // shifts every later comparison.
            val err = kotlin.math.abs(blow.netSetMm - expected)
            checks += Check(
                name = "타격 #${idx + 1} Net Set",
                passed = err <= 1.5,
                expected = "%.1f mm (±%.1f)".format(expected, 1.5),
                actual = "%.1f mm".format(blow.netSetMm),
            )
        }

        /**
         * The cumulative check is added only when at least one blow exists, since the count check
         * already fails on zero blows; its tolerance is strictly under 3.0 mm, unlike the
         * inclusive 1.5 mm per blow.
         */
        val cumulative = blows.lastOrNull()?.cumulativeSetMm
        val expectedCum = scenario.targetNetSetsMm.sum()
        if (cumulative != null) {
            checks += Check(
                name = "최종 누적 관입량",
                passed = kotlin.math.abs(cumulative - expectedCum) < 3.0,
                expected = "~%.1f mm".format(expectedCum),
                actual = "%.1f mm".format(cumulative),
            )
        }

        return Result(allPassed = checks.all { it.passed }, checks = checks)
    }
}
