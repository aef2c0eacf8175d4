/*
 * Renders WAVs built by Songs into m4a files under Robolectric, then reads them back. It checks
 * order, chapters, length, fades, voice-over mixing, continuations, and that no file is left after
 * a failure. Each Songs.register call writes a WAV and returns the path to pass to render.
 * Songs.output returns the rendered samples, two per frame at 44 100 Hz.
 */
package com.welnoza.welnoza_sound

import com.welnoza.welnoza_sound.MixRenderer.Input
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class MixRendererTest {
    private val context = RuntimeEnvironment.getApplication()
    private val dir = context.filesDir
    private fun path(name: String) = File(dir, name).path
    /**
     * Records each progress call. By default the cancel check never cancels.
     */
    private fun renderer(progress: MutableList<Pair<Double, String>> = mutableListOf(), cancel: () -> Boolean = { false }) =
        MixRenderer(context, { p, m -> progress += p to m }, cancel)

    @Test
    fun smartOrderedMixSkipsShortSongAndChaptersFollowOrder() {
        // Song 1 lasts 3 s and has a silent tail. It is the one the test expects to be skipped.
        val songs = listOf(
            Songs.song(128.0, Songs.C_MAJOR, gain = 0.4),
            Songs.song(120.0, Songs.A_MINOR, seconds = 3.0, silentTail = 10.0),
            Songs.song(120.0, Songs.A_MINOR, gain = 0.1),
            Songs.song(90.0, Songs.A_MINOR, gain = 0.25),
        )
        val inputs = songs.mapIndexed { i, s -> Input(Songs.register(path("s$i.wav"), s), "Song $i", "Artist", null) }
        val progress = mutableListOf<Pair<Double, String>>()
        val out = path("mix.m4a")
        val r = renderer(progress).render(inputs, out, 8, smartOrder = true)

        assertEquals(listOf("Song 1"), r.skipped)
        // The order must equal MixOrdering.order over the songs' own analyses, with the skipped
        // song still counted.
        assertEquals(MixOrdering.order(songs.map { Songs.analyse(it) }), r.order)
        // Chapters follow that order with the skipped song left out, each titled with artist and
        // title.
        assertEquals(r.order.filter { it != 1 }.map { "Artist – Song $it" }, r.chapters.map { it.title })
        assertEquals(0L, r.chapters[0].startMs)
        assertTrue(r.chapters.zipWithNext().all { (a, b) -> b.startMs > a.startMs })
        val frames = Songs.output(out).size / 2
        // durationMs is frames × 1000 / 44 100, rounded down.
        assertEquals(frames * 1000L / 44100, r.durationMs)
        assertTrue(r.durationMs in 60_000L..90_000L)
        // Progress names each input by position, e.g. 1/4 for the first of four.
        assertTrue(progress.any { it.second == "Reading tempo & key 1/4" })
        assertEquals(1.0 to "Finalising mix…", progress.last())
        assertTrue(progress.zipWithNext().all { (a, b) -> b.first >= a.first })
    }

    @Test
    fun resampledMonoSongFadesInAndVoiceIsMixedOverTheCrossfade() {
        // A is mono at 22 050 Hz, so it has to be converted to match the 44.1 kHz stereo output.
        val a = Input(Songs.register(path("a.wav"), Songs.song(120.0, Songs.A_MINOR, rate = 22050), 22050, 1), "A", "", null)
        val b = Songs.register(path("b.wav"), Songs.song(120.0, Songs.C_MAJOR))
        // A 6-second 1 kHz tone with no beat serves as B's voice-over.
        val voice = Songs.register(path("v.wav"), Songs.song(0.0, doubleArrayOf(1000.0), seconds = 6.0))
        val plain = renderer().render(listOf(a, Input(b, "B", "", null)), path("plain.m4a"), 8)
        val voiced = renderer().render(listOf(a, Input(b, "B", "", voice)), path("voiced.m4a"), 8)

        assertEquals(listOf("A", "B"), plain.chapters.map { it.title })
        assertEquals(plain.durationMs, voiced.durationMs)
        assertTrue(plain.durationMs in 45_000L..60_000L)
        val p = Songs.output(path("plain.m4a"))
        val v = Songs.output(path("voiced.m4a"))
        // B's chapter start as a sample index: ms × 44 100 / 1000 frames, two samples per frame.
        val xf = (plain.chapters[1].startMs * 44100 / 1000).toInt() * 2
        // The first song fades in from silence.
        assertTrue(abs(p[0].toInt()) < 50 && p.copyOfRange(44100 * 4, 44100 * 6).any { abs(it.toInt()) > 3000 })
        // Apart from the last frame before B's chapter start, every sample before it is identical
        // in both renders, so the voice starts no earlier than the crossfade.
        assertTrue((0 until xf - 2).all { p[it] == v[it] })
        // The span covers 4 s of stereo samples. More than half of them must differ, so the voice
        // is heard across the crossfade.
        assertTrue((xf until xf + 44100 * 8).count { p[it] != v[it] } > 44100 * 4)
    }

    @Test
    fun continuationIsStreamedWithItsEndTrimmed() {
        val src = Songs.song(120.0, Songs.A_MINOR, seconds = 20.0)
        // The source is 20 s with 5000 ms trimmed from its end, so the output lasts 15 000 ms.
        val cont = Input(Songs.register(path("c.wav"), src), "Earlier mix", "", null, continuation = true, trimEndMs = 5000)
        val r = renderer().render(listOf(cont), path("cont.m4a"), 8)
        assertEquals(15_000L, r.durationMs)
        assertTrue(r.chapters.isEmpty())
        val out = Songs.output(path("cont.m4a"))
        // The first second matches the source scaled by 32 767 to within 2, so no fade-in is
        // applied.
        assertTrue((0 until 44100 * 2).all { abs(out[it] - src[it] * 32767) <= 2 })

        // After a song, the song's held tail plays out in full before the continuation starts.
        val song = Input(Songs.register(path("s.wav"), Songs.song(120.0, Songs.C_MAJOR)), "Song", "", null)
        val after = renderer().render(listOf(song, cont), path("after.m4a"), 8)
        // The song's tail plays in full, so the total is the song's length plus 15 s with no
        // overlap.
        assertTrue(after.durationMs in 44_900L..45_000L)
        val mixed = Songs.output(path("after.m4a"))
        // The continuation fills the last 15 s, so its first sample is counted back from the end.
        val start = mixed.size - 44100 * 15 * 2
        assertTrue((0 until 44100 * 2).all { abs(mixed[start + it] - src[it] * 32767) <= 2 })
    }

    @Test
    fun cancelAndUndecodableInputsFail() {
        val inputs = (0..2).map { Input(Songs.register(path("x$it.wav"), Songs.song(120.0, Songs.A_MINOR)), "X$it", "", null) }
        val progress = mutableListOf<Pair<Double, String>>()
        assertThrows(MixRenderer.CancelledException::class.java) {
            // Cancels once two progress messages have arrived, partway through the render.
            renderer(progress) { progress.size >= 2 }.render(inputs, path("cancelled.m4a"), 8)
        }
        assertFalse(File(path("cancelled.m4a")).exists())

        val missing = Input(path("missing.wav"), "Missing", "", null)
        // A missing input raises IllegalStateException, and again no output file is left.
        assertThrows(IllegalStateException::class.java) { renderer().render(listOf(missing), path("none.m4a"), 8) }
        assertFalse(File(path("none.m4a")).exists())
    }
}
