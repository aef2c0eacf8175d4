/*
 * Tests MixOrdering's helpers on hand-built TrackFeatures: Camelot numbers and wheel distances,
 * tempo ratios that accept half and double time, transition costs, and the ordering by energy arc
 * and key. It also tests TrackFeatures' beat-grid helpers.
 */
package com.welnoza.welnoza_sound

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class MixOrderingTest {
    /**
     * Beat period 22 050 and confidence 0.8 give every track a grid. Only bpm, key and energy
     * vary.
     */
    private fun track(bpm: Double, key: Int, energy: Double) = TrackFeatures(bpm, 22050.0, 0.0, 0.8, key, energy)

    @Test
    fun camelotCodesAndDistances() {
        assertEquals(8, MixOrdering.camelotNumber(0))   // C major 8B
        assertEquals(8, MixOrdering.camelotNumber(21))  // A minor 8A
        assertEquals(9, MixOrdering.camelotNumber(7))   // G major 9B
        assertEquals("8A", track(120.0, 21, 0.5).camelot)
        assertEquals("?", track(120.0, -1, 0.5).camelot)
        assertEquals(1, MixOrdering.camelotDistance(4, 11))  // 12B to 1B across the wrap
        assertEquals(1, MixOrdering.camelotDistance(0, 21))  // relative minor
        assertEquals(2, MixOrdering.camelotDistance(0, 16))  // one step and a mode change
        assertEquals(6, MixOrdering.camelotDistance(0, 6))   // opposite side of the wheel
        assertEquals(1, MixOrdering.camelotDistance(-1, 6))
    }

    @Test
    fun tempoRatioAndTransitionCost() {
        // 128 against 64 is exact double time, so the ratio is 1. 128 against 120 is too far apart
        // and gives null, as does a zero tempo.
        assertEquals(1.0, MixOrdering.tempoRatio(128.0, 64.0)!!, 1e-9)
        assertEquals(1.0, MixOrdering.tempoRatio(60.0, 120.0)!!, 1e-9)
        assertEquals(124.0 / 120.0, MixOrdering.tempoRatio(124.0, 120.0)!!, 1e-9)
        assertNull(MixOrdering.tempoRatio(128.0, 120.0))
        assertNull(MixOrdering.tempoRatio(0.0, 120.0))
        assertEquals(0.6, MixOrdering.transitionCost(track(120.0, 0, 0.5), track(126.0, 0, 0.5)), 1e-9)
        assertEquals(0.4 + 0.8, MixOrdering.transitionCost(track(0.0, 0, 0.5), track(120.0, 21, 0.5)), 1e-9)
        assertEquals(0.4 * 6 + 2.5, MixOrdering.transitionCost(track(90.0, 0, 0.5), track(130.0, 6, 0.5)), 1e-9)
    }

    @Test
    fun orderFollowsEnergyArcThenKeys() {
        assertEquals(listOf(0, 1), MixOrdering.order(listOf(track(120.0, 0, 0.9), track(120.0, 0, 0.1))))
        val arc = listOf(1.0, 0.0, 0.5, 0.75, 0.35).map { track(120.0, 0, it) }
        // Energies 1.0, 0.0, 0.5, 0.75, 0.35 at indices 0 to 4 are expected as 0.0, 0.5, 0.75,
        // 1.0, then 0.35: they rise to the peak, then drop to the one left over.
        assertEquals(listOf(1, 2, 3, 0, 4), MixOrdering.order(arc))
        val keys = listOf(track(120.0, 0, 0.5), track(120.0, 6, 0.5), track(120.0, 7, 0.5))
        // Tempo and energy are equal, so key decides: 7 (9B) sits next to 0 (8B) on the wheel, and
        // 6 comes last.
        assertEquals(listOf(0, 2, 1), MixOrdering.order(keys))
    }

    @Test
    fun beatGridHelpers() {
        // Beats fall at 100 + k × 500 frames. 1320 lies 220 past 1100 and 280 before 1600, so the
        // nearest beat is 1100 and the next one is 1600. A position on a beat counts as at or
        // after it.
        val f = TrackFeatures(120.0, 500.0, 100.0, 0.3, 0, 0.5)
        assertEquals(1100.0, f.nearestBeat(1320.0), 0.0)
        assertEquals(1600.0, f.beatAtOrAfter(1320.0), 0.0)
        assertEquals(1100.0, f.beatAtOrAfter(1100.0), 0.0)
        // At confidence 0.29 there is no grid, so both helpers return the position unchanged.
        val weak = f.copy(beatConfidence = 0.29)
        assertFalse(weak.hasBeatGrid)
        assertEquals(1320.0, weak.nearestBeat(1320.0), 0.0)
        assertEquals(1320.0, weak.beatAtOrAfter(1320.0), 0.0)
    }
}
