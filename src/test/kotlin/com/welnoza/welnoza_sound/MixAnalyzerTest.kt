/*
 * Feeds synthetic songs through MixAnalyzer. It checks tempo to within 1 BPM, the beat grid, key
 * and energy, and that noise or silence yields no grid.
 */
package com.welnoza.welnoza_sound

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MixAnalyzerTest {
    @Test
    fun steadyBeatsGiveTempoGridAndKey() {
        val a = Songs.analyse(Songs.song(120.0, Songs.A_MINOR))
        assertEquals(120.0, a.bpm, 1.0)
        assertTrue(a.hasBeatGrid)
        assertEquals("8A", a.camelot)
        // beatPeriod is in frames: at 120 BPM, 60 × 44 100 / 120 = 22 050.
        assertEquals(a.beatPeriod, 60.0 * 44100 / a.bpm, 1e-6)
        assertTrue(a.beatOffset >= 0 && a.beatOffset < a.beatPeriod)

        val b = Songs.analyse(Songs.song(128.0, Songs.C_MAJOR))
        assertEquals(128.0, b.bpm, 1.0)
        assertEquals("8B", b.camelot)
        val c = Songs.analyse(Songs.song(90.0, Songs.A_MINOR))
        assertEquals(90.0, c.bpm, 1.0)
    }

    @Test
    fun noiseAndSilenceGiveNoGrid() {
        val noise = Songs.analyse(Songs.noise(30.0))
        assertFalse(noise.hasBeatGrid)
        // All-zero input leaves a constant onset envelope and an empty chroma, so finish returns
        // bpm 0 and key -1.
        val silence = Songs.analyse(FloatArray(30 * 44100 * 2))
        assertEquals(0.0, silence.bpm, 0.0)
        assertEquals(-1, silence.keyIndex)
        assertFalse(silence.hasBeatGrid)
    }

    @Test
    fun louderSongHasMoreEnergy() {
        val quiet = Songs.analyse(Songs.song(120.0, Songs.A_MINOR, gain = 0.15))
        val loud = Songs.analyse(Songs.song(120.0, Songs.A_MINOR, gain = 0.3))
        // Energy maps RMS in dB over a 48 dB range, so doubling the gain adds about 6 dB, about
        // 0.125, unless it is clamped at 1.
        assertTrue(loud.energy > quiet.energy)
    }
}
