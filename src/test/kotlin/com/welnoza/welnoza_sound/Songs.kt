package com.welnoza.welnoza_sound

import android.media.MediaFormat
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/** Synthetic test songs, and their registration with Robolectric's MediaExtractor. */
object Songs {
    const val SR = 44100
    val A_MINOR = doubleArrayOf(110.0, 261.63, 329.63)
    val C_MAJOR = doubleArrayOf(130.81, 329.63, 392.0)

    /** Interleaved stereo: a 50 Hz kick every 60/[bpm] s over a sustained triad, then [silentTail] s of silence. */
    fun song(bpm: Double, triad: DoubleArray, seconds: Double = 30.0, gain: Double = 0.3, silentTail: Double = 0.0, rate: Int = SR): FloatArray {
        val n = (seconds * rate).toInt()
        val out = FloatArray((n + (silentTail * rate).toInt()) * 2)
        val beat = 60.0 / bpm
        for (i in 0 until n) {
            val t = i.toDouble() / rate
            val sinceBeat = t % beat
            var s = triad.sumOf { sin(2 * PI * it * t) } / triad.size * 0.5
            if (bpm > 0) s += sin(2 * PI * 50 * sinceBeat) * exp(-sinceBeat / 0.05)
            out[i * 2] = (s * gain).toFloat()
            out[i * 2 + 1] = (s * gain).toFloat()
        }
        return out
    }

    fun noise(seconds: Double): FloatArray {
        val r = java.util.Random(7)
        return FloatArray((seconds * SR).toInt() * 2) { (r.nextGaussian() * 0.2).toFloat() }
    }

    /** Registers [stereo] as a 16-bit PCM track at [path] with [rate] and [channels] (1 keeps the left side). */
    fun register(path: String, stereo: FloatArray, rate: Int = SR, channels: Int = 2): String {
        val frames = stereo.size / 2
        val bb = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until frames) for (c in 0 until channels) bb.putShort((stereo[i * 2 + c] * 32767).toInt().toShort())
        val format = MediaFormat.createAudioFormat("audio/raw", rate, channels)
        format.setLong(MediaFormat.KEY_DURATION, frames * 1_000_000L / rate)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, bb.array())
        return path
    }

    /** The output's 16-bit stereo samples: Robolectric's pass-through codec and muxer write them as they come. */
    fun output(path: String): ShortArray {
        val bb = ByteBuffer.wrap(File(path).readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return ShortArray(bb.remaining()).also { bb.get(it) }
    }

    fun analyse(stereo: FloatArray): TrackFeatures {
        val a = MixAnalyzer()
        var i = 0
        while (i < stereo.size) {
            val len = minOf(3000 * 2, stereo.size - i)
            a.feed(stereo.copyOfRange(i, i + len), len / 2)
            i += len
        }
        return a.finish()
    }
}
