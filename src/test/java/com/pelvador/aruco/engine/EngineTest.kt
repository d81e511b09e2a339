/*
 * Tests three engine pieces with plain JUnit. The sheet filler turns a session of recognised blows
 * into per-blow columns and one-decimal strings. The live tracker turns marker readings into
 * displacements from an origin it sets after begin(). The calibrator smooths camera distance over
 * a window and decides readiness. Call order matters here: the tracker returns nothing until
 * begun, and the calibrator's window carries from one update to the next until reset().
 */
package com.pelvador.aruco.engine

import com.pelvador.aruco.vision.LiveStrikeTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EngineTest {

    /**
     * Arguments go to PileSetBlow in the order index, peak, rebound, net, cumulative; peak
     * defaults to net + 0.5, so blow 4 has a peak of 5.07.
     */
    private fun blow(index: Int, net: Double, cum: Double, rebound: Double = 0.5, peak: Double = net + 0.5) =
        PileSetBlow(index, peak, rebound, net, cum)

    @Test
    fun sheetFillerLeavesMissingBlowsBlankAndAveragesRecognisedOnes() {
        // Blows 3 and 5 were not recognised.
        val session = PileSetSession(listOf(blow(1, 2.04, 2.04), blow(2, 3.16, 5.2), blow(4, 4.57, 9.77)))
        // Blows are placed by their index, so indices 1, 2 and 4 leave the default five columns
        // null at positions 3 and 5.
        val cols = PdamSheetFiller.fromSession(session)
        assertEquals(listOf(2.04, 3.16, null, 4.57, null), cols.blowNetMm)
        assertEquals(listOf("2.0", "3.2", "", "4.6", ""), cols.blowNetRounded())
        assertEquals(listOf(0.5, 0.5, null, 0.5, null), cols.blowReboundMm)
        assertEquals(5.07, cols.blowPeakMm[3]!!, 1e-9)
        // The average divides 9.77 by the three recognised blows, not by the five columns: 3.2567
        // rounds to "3.3".
        assertEquals(9.77 / 3, cols.averageNetMm, 1e-9)
        assertEquals("3.3", cols.averageRounded())
        assertEquals(9.77, cols.totalNetMm, 1e-9)
        assertEquals("9.8", cols.totalRounded())
        // blowCount sets how many columns are produced.
        assertEquals(3, PdamSheetFiller.fromSession(session, blowCount = 3).blowNetMm.size)

        // With no blows, every column is blank and the average and total print as "0.0".
        val empty = PdamSheetFiller.fromSession(PileSetSession(emptyList()))
        assertEquals(List(5) { "" }, empty.blowNetRounded())
        assertEquals("0.0", empty.averageRounded())
        assertEquals("0.0", empty.totalRounded())
    }

    @Test
    fun trackerMeasuresFromItsOriginThroughMedianAndEma() {
        val tracker = LiveStrikeTracker()
        // Before begin(), push yields null.
        assertNull(tracker.push(10.0))
        tracker.begin()
        // The first reading after begin() is the origin, so it measures 0.0; here it is 100 px at
        // 0.1 mm per pixel.
        assertEquals(0.0, tracker.push(null, imageYPx = 100.0, mmPerPixel = 0.1)!!, 1e-9)
        assertNull(tracker.push(null))
        // No millimetre value and no usable scale: zero mm per pixel gives null, as no image Y
        // does.
        assertNull(tracker.push(null, imageYPx = 100.0, mmPerPixel = 0.0))
        assertEquals(0.0, tracker.push(10.0)!!, 1e-9)
        // From the third value on, a 7-sample median feeds an EMA: one spike is ignored.
        assertEquals(0.0, tracker.push(10.0)!!, 1e-9)
        assertEquals(0.0, tracker.push(100.0)!!, 1e-9)
        tracker.push(12.0)
        // Median of [10, 10, 10, 100, 12, 12] is 12: the EMA moves 22% of the way from 10.
        assertEquals(0.44, tracker.push(12.0)!!, 1e-9)
        // Six pushes returned a value; the three null ones are not counted.
        assertEquals(6, tracker.size())
        assertEquals(6, tracker.stop().size)
        assertFalse(tracker.isActive)
        assertNull(tracker.push(12.0))
        tracker.begin()
        // A new begin() starts with an empty history.
        assertEquals(0, tracker.size())
    }

    @Test
    fun calibratorSmoothsOverItsWindowAndGatesTheDistance() {
        // Distances between 1.5 and 6.0 m are acceptable, smoothed as a mean over five readings.
        val cal = AutoEnvironmentCalibrator(minM = 1.5, maxM = 6.0, smoothN = 5)
        fun update(d: Double?, gate: Boolean = true) =
            cal.update(true, true, true, d, 0.2, false, applyFieldDistanceGate = gate)

        // Under five readings the raw value is used.
        repeat(4) { assertEquals(2.0, update(2.0).distanceM!!, 1e-9) }
        // Mean of 2, 2, 2, 2, 12 is 20 / 5 = 4.0.
        assertEquals(4.0, update(12.0).distanceM!!, 1e-9)
        // A reading outside 0.4..20 m stays out of the window.
        assertEquals(4.0, update(25.0).distanceM!!, 1e-9)
        // The window keeps the last five: 2, 2, 2, 12, 12.
        val far = update(12.0)
        // 30 / 5 = 6.0 sits exactly on maxM and still counts as ready.
        assertEquals(6.0, far.distanceM!!, 1e-9)
        assertTrue(far.ready)
        val tooFar = update(12.0)
        // Window 2, 2, 12, 12, 12 gives 40 / 5 = 8.0, above 6.0.
        assertEquals(8.0, tooFar.distanceM!!, 1e-9)
        assertTrue(tooFar.tooFar)
        assertFalse(tooFar.distanceOk)
        assertFalse(tooFar.ready)
        // With the gate off the same distance only informs.
        val ungated = update(12.0, gate = false)
        assertTrue(ungated.tooFar && ungated.distanceOk && ungated.ready)

        cal.reset()
        // After reset() the single reading 1.0 is used raw and falls below minM.
        val close = update(1.0)
        assertTrue(close.tooClose)
        assertFalse(close.ready)
        assertTrue(update(1.0, gate = false).ready)
        // With the first flag false and no distance, even the ungated result is neither distanceOk
        // nor ready.
        val lost = cal.update(false, true, true, null, null, false, applyFieldDistanceGate = false)
        assertFalse(lost.distanceOk || lost.ready)
    }
}
