package com.welnoza.welnoza_sound

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Streaming track analysis: tempo and beat grid, key and energy.
 *
 * Fed interleaved-stereo float chunks at 44.1 kHz of any size, it keeps only small running state:
 * one onset value per [HOP] frames, a 12-bin pitch-class profile and a loudness sum, never the
 * samples themselves.
 */
class MixAnalyzer {
    private companion object {
        const val SR = MixRenderer.SR
        /** Frames per onset hop, about 5.8 ms. */
        const val HOP = 256
        const val SPAN = 4
        /** Frames per spectrum for the pitch-class profile, about 2.7 Hz per bin. */
        const val FFT = 16384
        const val MIN_BPM = 60.0
        const val MAX_BPM = 200.0
        /** Multiples of the beat period scored together, which sharpens the period estimate. */
        const val BEATS = 4
        const val MIN_HZ = 60.0
        const val MAX_HZ = 2000.0

        /** Krumhansl–Kessler key profiles, tonic first. */
        val MAJOR = doubleArrayOf(6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88)
        val MINOR = doubleArrayOf(6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17)

        /** Hann window, shared by every analyser. */
        val window = DoubleArray(FFT) { 0.5 - 0.5 * cos(2 * PI * it / FFT) }
        /** Pitch class of each FFT bin, or -1 outside [MIN_HZ]..[MAX_HZ]. */
        val binClass = IntArray(FFT / 2) { k ->
            val hz = k.toDouble() * SR / FFT
            if (hz < MIN_HZ || hz > MAX_HZ) -1 else Math.floorMod((69 + 12 * log2(hz / 440.0)).roundToInt(), 12)
        }
    }

    // ---- onset envelope ----
    private var onsets = FloatArray(4096)
    private var hops = 0
    private var hopEnergy = 0.0
    private var hopFill = 0
    private var prevLogEnergy = Double.NaN
    private val recent = DoubleArray(SPAN)

    // ---- pitch-class profile ----
    private val fftBuf = DoubleArray(FFT)
    private var fftFill = 0
    private val chroma = DoubleArray(12)

    // ---- loudness ----
    private var sumSq = 0.0
    private var frames = 0L

    fun feed(chunk: FloatArray, frames: Int) {
        for (i in 0 until frames) {
            val m = (chunk[i * 2] + chunk[i * 2 + 1]) * 0.5
            sumSq += m * m
            hopEnergy += m * m
            if (++hopFill == HOP) endHop()
            fftBuf[fftFill] = m
            if (++fftFill == FFT) {
                addSpectrum()
                fftFill = 0
            }
        }
        this.frames += frames
    }

    fun finish(): TrackFeatures {
        val rms = if (frames > 0) sqrt(sumSq / frames) else 0.0
        // -48 dBFS and below is 0, full scale is 1.
        val energy = if (rms > 0) ((20 * log10(rms) + 48) / 48).coerceIn(0.0, 1.0) else 0.0
        val key = findKey()
        val tempo = findTempo() ?: return TrackFeatures(0.0, 0.0, 0.0, 0.0, key, energy)
        val (periodHops, confidence) = tempo
        val (fitPeriod, firstBeat) = fitGrid(periodHops, findPhase(periodHops))
        val beatPeriod = fitPeriod * HOP
        val offset = Math.floorMod((firstBeat * HOP).roundToLong(), beatPeriod.roundToLong()).toDouble()
        return TrackFeatures(60.0 * SR / beatPeriod, beatPeriod, offset, confidence, key, energy)
    }

    /**
     * Log-energy rise of each hop over the one before it, half-wave rectified. The energy is taken
     * over the last [SPAN] hops, which smooths out the ripple of low tones.
     */
    private fun endHop() {
        recent[hops % SPAN] = hopEnergy
        val e = ln(recent.sum() / (HOP * SPAN) + 1e-10)
        val rise = if (prevLogEnergy.isNaN()) 0.0 else max(0.0, e - prevLogEnergy)
        prevLogEnergy = e
        hopEnergy = 0.0
        hopFill = 0
        if (hops == onsets.size) onsets = onsets.copyOf(hops * 2)
        onsets[hops++] = rise.toFloat()
    }

    /** Autocorrelation of the mean-removed onset envelope, lags 0..[maxLag]. */
    private fun autocorrelation(maxLag: Int): DoubleArray {
        val mean = (0 until hops).sumOf { onsets[it].toDouble() } / hops
        val x = DoubleArray(hops) { onsets[it] - mean }
        return DoubleArray(maxLag + 1) { lag ->
            var s = 0.0
            for (i in 0 until hops - lag) s += x[i] * x[i + lag]
            // Per overlapping pair, so long lags are not penalised for their shorter overlap.
            s / (hops - lag)
        }
    }

    /**
     * Beat period in hops and its confidence, or null with no onsets at all. Each candidate
     * period in 60–200 BPM is scored by the autocorrelation at 1..[BEATS] periods, weighted by a
     * broad preference for tempi near 120 BPM that settles half- and double-time ties.
     */
    private fun findTempo(): Pair<Double, Double>? {
        val minLag = 60.0 * SR / (HOP * MAX_BPM)
        val maxLag = 60.0 * SR / (HOP * MIN_BPM)
        val acLen = (maxLag * BEATS).toInt() + 2
        if (hops < acLen + 1) return null
        val ac = autocorrelation(acLen)
        if (ac[0] <= 1e-12) return null
        fun at(lag: Double): Double {
            val i = lag.toInt()
            return ac[i] + (ac[i + 1] - ac[i]) * (lag - i)
        }
        fun strength(period: Double) = (1..BEATS).sumOf { at(it * period) } / BEATS / ac[0]
        var best = 0.0
        var bestScore = Double.NEGATIVE_INFINITY
        var p = minLag
        while (p <= maxLag) {
            val octaves = log2(60.0 * SR / (HOP * p) / 120.0)
            val score = strength(p) * Math.exp(-0.5 * octaves * octaves)
            if (score > bestScore) {
                bestScore = score
                best = p
            }
            p += 0.01
        }
        return best to strength(best).coerceIn(0.0, 1.0)
    }

    /** Hop of the first beat: the grid phase whose beats gather the most onset strength. */
    private fun findPhase(period: Double): Double {
        var bestPhase = 0.0
        var bestSum = -1.0
        var phase = 0.0
        while (phase < period) {
            var s = 0.0
            var t = phase
            while (t < hops) {
                s += onsets[t.roundToInt().coerceAtMost(hops - 1)]
                t += period
            }
            if (s > bestSum) {
                bestSum = s
                bestPhase = phase
            }
            phase += 0.25
        }
        return bestPhase
    }

    /**
     * Refines the grid to below a hop: a least-squares line through the strongest onset within a
     * quarter period of each beat. After the first [BEATS] beats each beat is looked for where the
     * line so far predicts it. Returns the period and the first beat, in hops.
     */
    private fun fitGrid(period: Double, phase: Double): Pair<Double, Double> {
        var slope = period
        var intercept = phase
        var n = 0
        var sj = 0.0
        var sx = 0.0
        var sjj = 0.0
        var sjx = 0.0
        var j = 0
        while (true) {
            val centre = if (n > BEATS) intercept + slope * j else phase + period * j
            if (centre + period / 4 >= hops - 1 || j > hops / period) break
            var peak = max(1, ceil(centre - period / 4).toInt())
            for (h in peak..floor(centre + period / 4).toInt()) if (onsets[h] > onsets[peak]) peak = h
            if (onsets[peak] > 0) {
                // Parabolic interpolation places the peak between hops.
                val a = onsets[peak - 1].toDouble()
                val b = onsets[peak].toDouble()
                val c = onsets[peak + 1].toDouble()
                val x = peak + if (a - 2 * b + c < 0) 0.5 * (a - c) / (a - 2 * b + c) else 0.0
                n++
                sj += j
                sx += x
                sjj += j.toDouble() * j
                sjx += j * x
                if (n >= 2) {
                    slope = (n * sjx - sj * sx) / (n * sjj - sj * sj)
                    intercept = (sx - slope * sj) / n
                }
            }
            j++
        }
        return if (n > BEATS && slope > 0) slope to intercept else period to phase
    }

    private fun addSpectrum() {
        val re = DoubleArray(FFT) { fftBuf[it] * window[it] }
        val im = DoubleArray(FFT)
        fft(re, im)
        for (k in 1 until FFT / 2) {
            val pc = binClass[k]
            if (pc >= 0) chroma[pc] += sqrt(re[k] * re[k] + im[k] * im[k])
        }
    }

    /** Best-correlating major or minor key profile, 0..11 major, 12..23 minor, or -1. */
    private fun findKey(): Int {
        if (fftFill > FFT / 4) addSpectrum()
        fftFill = 0
        if (chroma.sum() < 1e-6) return -1
        var best = -1
        var bestR = Double.NEGATIVE_INFINITY
        for (mode in 0..1) {
            val profile = if (mode == 0) MAJOR else MINOR
            for (tonic in 0 until 12) {
                val r = correlation(DoubleArray(12) { profile[Math.floorMod(it - tonic, 12)] }, chroma)
                if (r > bestR) {
                    bestR = r
                    best = mode * 12 + tonic
                }
            }
        }
        return best
    }

    private fun correlation(a: DoubleArray, b: DoubleArray): Double {
        val ma = a.average()
        val mb = b.average()
        var sab = 0.0
        var saa = 0.0
        var sbb = 0.0
        for (i in a.indices) {
            sab += (a[i] - ma) * (b[i] - mb)
            saa += (a[i] - ma) * (a[i] - ma)
            sbb += (b[i] - mb) * (b[i] - mb)
        }
        return if (saa > 0 && sbb > 0) sab / sqrt(saa * sbb) else 0.0
    }

    /** In-place iterative radix-2 FFT; the size is a power of two. */
    private fun fft(re: DoubleArray, im: DoubleArray) {
        val n = re.size
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var len = 2
        while (len <= n) {
            val ang = -2 * PI / len
            val wr = cos(ang)
            val wi = sin(ang)
            for (start in 0 until n step len) {
                var cr = 1.0
                var ci = 0.0
                for (k in 0 until len / 2) {
                    val a = start + k
                    val b = a + len / 2
                    val xr = re[b] * cr - im[b] * ci
                    val xi = re[b] * ci + im[b] * cr
                    re[b] = re[a] - xr
                    im[b] = im[a] - xi
                    re[a] += xr
                    im[a] += xi
                    val nr = cr * wr - ci * wi
                    ci = cr * wi + ci * wr
                    cr = nr
                }
            }
            len = len shl 1
        }
    }
}
