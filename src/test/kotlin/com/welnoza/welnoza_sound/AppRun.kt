/*
 * Launches MainActivity the way a device would, once the startup initializers have run, and prints
 * its title and the inbox work it scheduled. Then, if the mix property is set, it registers each
 * named WAV with the shadow MediaExtractor and renders them all into one file. Each registerWav
 * call has to come before render, because it is what makes that path readable.
 */
package com.welnoza.welnoza_sound

import android.media.MediaFormat
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The README's start command: runs the app under Robolectric, doing the host's part (the app's
 * startup provider, the launcher) and, given -Dmix=a.wav,b.wav,..., the player UI's render call.
 * Options: -Dout=mix.m4a, -Dcrossfade=8 (seconds), -Dsmart=true. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Runs the androidx startup initializers, as process start would on a device, before the
        // activity schedules work through WorkManager.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Opened ${activity.javaClass.simpleName}: ${activity.title}")
        // repeatIntervalMillis / 60_000 prints whole minutes, e.g. 1 800 000 ms prints 30.
        for (work in WorkManager.getInstance(app).getWorkInfosForUniqueWork("welnoza_inbox_poll").get()) {
            println("Inbox check welnoza_inbox_poll: ${work.state}, every ${work.periodicityInfo!!.repeatIntervalMillis / 60_000} min")
        }

        // Without a non-blank mix property the run ends after the launch.
        val mix = System.getProperty("mix")?.takeIf { it.isNotBlank() } ?: return
        val inputs = mix.split(",").map { name ->
            val file = File(name.trim()).absoluteFile
            registerWav(file)
            // The title is the file name without its extension, with an empty artist and no
            // voice-over.
            MixRenderer.Input(file.path, file.nameWithoutExtension, "", null)
        }
        val out = File(System.getProperty("out", "mix.m4a")).absolutePath
        // Progress prints as a padded percentage, e.g. p = 0.425 prints " 42%". The cancel check
        // always answers false.
        val renderer = MixRenderer(app, { p, m -> println("%3d%% %s".format((p * 100).toInt(), m)) }, { false })
        // Crossfade defaults to 8 seconds and smart ordering to true. toInt throws on a
        // non-numeric crossfade.
        val result = renderer.render(inputs, out, System.getProperty("crossfade", "8").toInt(),
            System.getProperty("smart", "true").toBoolean())
        // order holds input indices, so each one is mapped back to its title.
        println("Order: " + result.order.joinToString { inputs[it].title })
        // Splits startMs into minutes and zero-padded seconds, e.g. 95 000 ms prints 1:35.
        for (c in result.chapters) println("Chapter %d:%02d %s".format(c.startMs / 60_000, c.startMs / 1000 % 60, c.title))
        println("Skipped: ${result.skipped}")
        println("Duration: ${result.durationMs} ms -> ${result.outputPath}")
    }

    /** Registers a 16-bit PCM WAV file's samples with the MediaExtractor, as the device would read it. */
    private fun registerWav(file: File) {
        val bb = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        var channels = 0
        var rate = 0
        // Skips the 12-byte RIFF header to reach the first chunk.
        bb.position(12)
        while (bb.remaining() >= 8) {
            val id = String(ByteArray(4).also { bb.get(it) }, Charsets.US_ASCII)
            val size = bb.int
            if (id == "fmt ") {
                // Reads the fmt fields at absolute offsets from the body start. This leaves the
                // position untouched, so the skip below still lands on the next chunk.
                channels = bb.getShort(bb.position() + 2).toInt()
                rate = bb.getInt(bb.position() + 4)
                require(bb.getShort(bb.position() + 14).toInt() == 16) { "$file: only 16-bit PCM WAV" }
            } else if (id == "data") {
                // Clamped to the bytes that remain, so a declared size larger than the file does
                // not throw.
                val data = ByteArray(minOf(size, bb.remaining())).also { bb.get(it) }
                val format = MediaFormat.createAudioFormat("audio/raw", rate, channels)
                // Microseconds from the frame count: for example, 88 200 bytes of 16-bit stereo is
                // 22 050 frames, which at 44 100 Hz is 500 000 µs.
                format.setLong(MediaFormat.KEY_DURATION, data.size / (2L * channels) * 1_000_000 / rate)
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, data)
                return
            }
            // Chunk bodies are padded to an even length, so an odd size skips one extra byte.
            bb.position(bb.position() + size + (size and 1))
        }
        error("$file: no data chunk")
    }
}
