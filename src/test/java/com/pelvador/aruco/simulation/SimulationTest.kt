package com.pelvador.aruco.simulation

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvador.aruco.engine.PileSetEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

// kotlin.random.Random looks for android.os.Build on first use; outside the sandbox that class
// fails to initialise and takes every later Robolectric test of the same JVM down with it.
@RunWith(AndroidJUnit4::class)
class SimulationTest {

    @Test
    fun engineFindsTheFiveBlowScenarioAndHonoursTheTimeGate() {
        val scenario = SyntheticTrajectoryGenerator.standardFiveBlowScenario
        val frames = SyntheticTrajectoryGenerator.generate(scenario)
        val session = PileSetEngine().analyze(frames)
        assertEquals(5, session.blowCount)
        assertEquals(listOf(1, 2, 3, 4, 5), session.toBlowResults().map { it.blowIndex })
        session.blows.zip(scenario.targetNetSetsMm).forEach { (b, target) ->
            assertEquals(target, b.netSetMm, 1.0)
        }
        assertEquals(scenario.targetNetSetsMm.sum(), session.totalNetMm, 1.0)

        // Blows come every 45 frames × 33 ms = 1485 ms: a 1500 ms gate drops blows 2 and 4, whose
        // sinking is then carried into the next counted blow; a shorter gate drops none.
        assertEquals(5, PileSetEngine(minGapMs = 500).analyze(frames).blowCount)
        val gated = PileSetEngine(minGapMs = 1500).analyze(frames)
        assertEquals(3, gated.blowCount)
        assertEquals("쿨다운", gated.lastPhase)
        assertEquals(session.totalNetMm, gated.totalNetMm, 0.01)

        assertEquals("샘플 부족", PileSetEngine().analyze(frames.take(21)).lastPhase)
    }

    @Test
    fun monteCarloReportsFollowFromTheirInputs() {
        val report = MonteCarloTester.run(iterations = 20)
        assertEquals(20, report.iterations)
        assertEquals(report.passCount / 20.0, report.passRate, 1e-12)
        assertTrue(report.allPassed)
        assertTrue(report.p99ErrorMm <= report.maxErrorMmObserved)
        assertEquals(report, MonteCarloTester.run(iterations = 20))
        // The same trials judged against a rate no run can reach.
        val strict = MonteCarloTester.run(iterations = 20, requiredPassRate = 1.01)
        assertEquals(report.passCount, strict.passCount)
        assertFalse(strict.allPassed)

        // 4 five-blow clips + 2 single-blow clips + 3 spikes + 20 small sets.
        val blows = MonteCarloBlowSimulation.run(iterations = 4)
        assertEquals(29, blows.totalTrials)
        assertEquals(blows.passedTrials / 29.0, blows.passRate, 1e-12)
        assertEquals(29 - blows.passedTrials, blows.failures.size)
        assertTrue(blows.allPassed)
        assertFalse(MonteCarloBlowSimulation.run(iterations = 4, minPassRate = 1.01).allPassed)

        assertTrue(MonteCarloTester.runBlowEngineSanity(iterations = 30))
    }

    @Test
    fun selfTestPassesEveryCheckOfTheFiveBlowScenario() {
        val result = BlowDetectionSelfTest.run()
        // Count, five net sets and the final cumulative set.
        assertEquals(7, result.checks.size)
        assertEquals("5타", result.checks.first().actual)
        assertTrue(result.checks.all { it.passed })
        assertTrue(result.allPassed)
    }
}
