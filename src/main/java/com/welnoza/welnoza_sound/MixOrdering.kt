package com.welnoza.welnoza_sound

import kotlin.math.abs
import kotlin.math.min

/**
 * The brain of the automatic set builder. Given the DJ's tracks, it decides
 * *which order* to play them in so the set is smooth and never jarring.
 *
 * It does three things:
 *
 *  1. **Camelot-wheel harmonic distance** — the classic DJ rule: adjacent keys
 *     on the wheel (or the same key, or a diagonal one step) blend seamlessly.
 *     We score every pair 0..7 and prefer the smallest moves.
 *
 *  2. **Tempo gap** — sudden BPM jumps sound broken, so pairs with close tempi
 *     are rewarded. Half-time / double-time relationships are treated as near.
 *
 *  3. **An energy arc** — the set rises toward a peak at ~70% of the way
 *     through and then cools off, the way every great set builder thinks.
 *
 * The ordering itself is a greedy nearest-neighbour walk that at every step
 * picks the next track by `transition cost + how closely its position's energy
 * matches the arc`. It is simple, fast and deterministic.
 */
object MixOrdering {

    /**
     * Distance on the Camelot wheel (0..7).
     *
     * Encoded as [Camelot-number, isMinor] pairs:
     *  - same code            → 0 (identical key)
     *  - same number, A<->B   → 1 (relative major/minor — as good as identical)
     *  - ±1 number, same mode → 1
     *  - everything else      → larger by distance + mode cost
     */
    fun camelotDistance(keyA: Int, keyB: Int): Int {
        if (keyA < 0 || keyB < 0) return 1 // unknown key: treat as a soft neighbour
        val minorA = keyA >= 12
        val minorB = keyB >= 12
        val numA = camelotNumber(keyA)
        val numB = camelotNumber(keyB)
        val circular = abs(numA - numB)
        // Wraps around the wheel: slots 12 and 1 give abs 11, so min(11, 1) = 1. The result stays
        // 0..7: at most 6 steps, plus 1 for a mode change.
        val numberDist = min(circular, 12 - circular)
        val modePenalty = if (minorA == minorB) 0 else 1
        return numberDist + modePenalty
    }

    /**
     * The Camelot wheel number for a key (1..12). Built from the circle-of-fifths
     * rule — two keys are adjacent exactly when they are on adjacent fifths — so
     * no hand-typed lookup table is needed.
     */
    fun camelotNumber(keyIndex: Int): Int {
        // Expects 0..23. camelotDistance and the camelot getter screen out negative indices before
        // calling this.
        val minor = keyIndex >= 12
        val pc = keyIndex % 12
        // Minor keys occupy the same wheel slot as their relative major.
        val major = if (minor) (pc + 3) % 12 else pc
        // Map the twelve chromatic notes onto the wheel by walking circle-of-fifths
        // positions: each step up a fifth advances the slot, wrapping around.
        val wheelPos = ((major * 7) % 12 + 7) % 12 // 0..11
        // Since 7 * 7 = 49 ≡ 1 (mod 12), a fifth up moves one slot. C major (0) → 8, G major (7) →
        // 9, and A minor (21) shares slot 8.
        return wheelPos + 1
    }

    /** Transition cost between two tracks — lower is smoother. */
    fun transitionCost(a: TrackFeatures, b: TrackFeatures): Double {
        val keyCost = camelotDistance(a.keyIndex, b.keyIndex).toDouble()
        // Divided by 10 and capped at 2.5, so any gap of 25 BPM or more costs the same. 120 vs 126
        // BPM costs 0.6, and an unknown tempo (gap 8) costs 0.8.
        val tempoCost = (tempoGap(a.bpm, b.bpm) / 10.0).coerceAtMost(2.5)
        // The 0.4 weight keeps key cost within 0..2.8, about the same scale as tempo cost.
        return 0.4 * keyCost + tempoCost
    }

    /**
     * How far apart two tempi really are, accounting for the way DJs mix across
     * half-time and double-time (warm-house at 60 can still mix with trance at
     * 120). Returns 0 for "close enough", growing as they diverge.
     */
    private fun tempoGap(a: Double, b: Double): Double {
        if (a <= 0 || b <= 0) return 8.0 // unknown tempo: assume wide gap
        // The gap is the smallest difference across every playable relationship:
        // same speed, double time, and half time — so half/double-time pairs that
        // DJs mix fluidly are correctly treated as perfectly compatible.
        val rel = doubleArrayOf(b, b * 2.0, b / 2.0)
        // Example: 60 vs 120 matches b / 2 exactly, so the gap is 0.
        return rel.minOf { abs(a - it) }
    }

    /** Where in the set this (0-based) position falls on the energy arc, 0.15..1.0. */
    private fun arcTarget(n: Int, index: Int): Double {
        // order() only calls this with n ≥ 3, so n - 1 is never zero. For n = 11: index 0 → 0.15,
        // index 7 → 1.0, index 10 → 0.45.
        val p = index.toDouble() / (n - 1)
        // Rise to 1.0 at 70% through, then ease down to a cool-off of ~0.45.
        return if (p <= 0.7) 0.15 + 0.85 * (p / 0.7) else 1.0 - 0.55 * ((p - 0.7) / 0.3)
    }

    /**
     * The tempo ratio a track must be stretched by to play at [bpmOut]'s speed,
     * snapped to the closest of the same speed, double time, or half time (DJs
     * mix across those smoothly). Returns null if no relationship is within
     * [maxDev] (e.g. 6%) and so a live time-stretch would sound bad.
     */
    fun tempoRatio(bpmOut: Double, bpmIn: Double, maxDev: Double = 0.06): Double? {
        if (bpmOut <= 0 || bpmIn <= 0) return null
        val candidates = doubleArrayOf(bpmIn, bpmIn * 2.0, bpmIn / 2.0)
        var best: Double? = null
        for (c in candidates) {
            val r = bpmOut / c
            // Strict < means a tie keeps the earlier candidate, so same speed wins over double or
            // half time. 128 out, 64 in → 1.0 via double time; 124 out, 120 in → 1.033, accepted;
            // 128 out, 120 in → 1.067, rejected.
            if (best == null || abs(r - 1.0) < abs(best - 1.0)) best = r
        }
        return best?.takeIf { abs(it - 1.0) <= maxDev }
    }

    /**
     * Orders [features] into a smooth set. Returns the playable order as indices
     * into the input list. Starts low-energy and warms up toward the peak.
     */
    fun order(features: List<TrackFeatures>): List<Int> {
        val n = features.size
        // Zero, one or two tracks come back in input order with no scoring.
        if (n <= 2) return features.indices.toList()

        // Normalize energy across this selection to 0..1 so the arc is relative.
        val raw = ArrayList<Double>(n).apply { for (f in features) add(f.energy) }
        val minE = raw.minOrNull() ?: 0.0
        val maxE = raw.maxOrNull() ?: 1.0
        val energy = raw.map { e ->
            val span = maxE - minE
            // When all energies are equal, every track gets 0.5, so the arc term cannot favour any
            // of them.
            if (span > 1e-9) (e - minE) / span else 0.5
        }

        val used = BooleanArray(n)
        val result = ArrayList<Int>(n)
        var last = -1
        // The first pick has no previous track, so only the energy term counts. The track nearest
        // 0.15 (the quietest after normalising) opens the set.
        for (pos in 0 until n) {
            var bestIdx = -1
            var bestScore = Double.MAX_VALUE
            for (i in 0 until n) {
                if (used[i]) continue
                // Energy match: how well this track fits the arc at this position.
                val arc = arcTarget(n, pos)
                // Energy mismatch is doubled so it can weigh against transition cost, which
                // reaches up to 5.3 (2.8 key + 2.5 tempo).
                var score = abs(energy[i] - arc) * 2.0

                // Transition smoothness from the previous track.
                if (last >= 0) {
                    score += transitionCost(features[last], features[i])
                }
                // Strict < keeps the lowest index on ties, so the same input always gives the same
                // order.
                if (score < bestScore) {
                    bestScore = score
                    bestIdx = i
                }
            }
            used[bestIdx] = true
            result.add(bestIdx)
            last = bestIdx
        }
        return result
    }
}
