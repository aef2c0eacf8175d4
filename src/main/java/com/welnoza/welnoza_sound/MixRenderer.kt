/*
 * Decodes a list of audio sources and mixes them back to back into one AAC-in-MPEG-4 file at 44.1
 * kHz stereo, returning chapter start times, skipped titles and the order used. render drives
 * everything: an optional feature prepass picks an order, then each plain song is decoded into a
 * temp 16-bit PCM file on a two-thread executor one song ahead. Each song is read back through
 * PcmReader and VarispeedReader, crossfaded against the tail held from the song before, and passed
 * to emit, which ducks under and adds any loaded voice clip, soft-limits and hands 16-bit frames
 * to AacWriter. Fields such as tail, tailFrames, prevBpm, voice, duck and outFrames carry state
 * from one song to the next, so songs are mixed strictly in order on the calling thread; only
 * decoding and analysis run on the executor. Cancellation is polled through checkCancel and
 * surfaces as CancelledException, after which the partial output file and every temp file are
 * removed.
 */
package com.welnoza.welnoza_sound

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Renders a continuous mix on-device.
 *
 * Pipeline per song: decode (MediaCodec) → resample to 44.1k stereo →
 * loudness gain and features (MixAnalyzer) → crossfade from the previous
 * song's reserved tail with a bass swap and a tempo glide → optional
 * ducked TTS voice → AAC/M4A output via MediaCodec + MediaMuxer.
 *
 * Song N+1 is decoded to a temp PCM file on a background executor while
 * song N is still mixing.
 */
class MixRenderer(
    private val context: Context,
    private val onProgress: (progress: Double, message: String) -> Unit,
    private val isCancelled: () -> Boolean,
) {
    /**
     * SR and CH set the rate and layout of all internal PCM and of the encoded output; a frame is
     * always one left and one right sample, so frame counts are half the interleaved array sizes.
     */
    companion object {
        const val SR = 44100
        const val CH = 2
        // --- master bus ---
        private const val FADE_IN_SEC = 1.5
        /**
         * Length of the cosine fade applied to the final held tail in render; a shorter tail is
         * faded over its whole length instead.
         */
        private const val FADE_OUT_SEC = 6.0
        /** Low-pass corner used for the crossfade bass swap. */
        private const val BASS_HZ = 180.0
        /** Loudness target every deck is auto-gained to. */
        private const val TARGET_RMS = 0.17f
        /**
         * Per-sample absolute threshold: a frame counts as sounding when either channel exceeds
         * it, which decides first and last sound and which frames enter the RMS in decodeToPcm.
         */
        private const val SILENCE = 0.012f
        /** Music gain while a voice clip is playing. */
        private const val VOICE_DUCK = 0.32f
        /** Longest glide of the playback rate back to 1.0 after a crossfade. */
        private const val RAMP_BACK_SEC = 8
        /** Upper bound for a reserved crossfade tail. */
        private const val MAX_RESERVE_SEC = 24
        /**
         * Frames per block for file reads, varispeed refills and emit bursts; shortBuf is sized
         * from it, so emit never hands AacWriter more than CHUNK frames at once.
         */
        private const val CHUNK = 4096
    }

    /** Thrown inside the render when the user hits Cancel. */
    class CancelledException : Exception("Mix render cancelled")

    /**
     * Feeds MediaExtractor samples into a MediaCodec decoder and turns each output buffer into
     * interleaved stereo float at SR: mono is duplicated to both sides and channels past the
     * second are dropped. It is an inner class only so it can use context to open content URIs.
     */
    inner class PcmDecoder(path: String) : Closeable {
        private val extractor = MediaExtractor()
        /**
         * durationUs stays 0 when the track format has no duration; positionUs is the presentation
         * time of the latest non-empty output buffer, and together they drive progress in
         * processContinuation.
         */
        var durationUs = 0L
            private set
        var positionUs = 0L
            private set
        /**
         * srcCh and isFloat describe the decoder's output layout; they start from the track format
         * as 16-bit and are replaced when the codec reports INFO_OUTPUT_FORMAT_CHANGED.
         */
        private var srcCh = 2
        private var isFloat = false
        private var resampler: Resampler? = null
        private var codec: MediaCodec? = null
        /**
         * inputDone means EOS has been queued to the codec; outputDone means EOS came out of it or
         * the spin limit was hit, after which next only returns null.
         */
        private var inputDone = false
        private var outputDone = false
        private val info = MediaCodec.BufferInfo()

        init {
            // A failed open or configure releases what it made before the error reaches the caller.
            try {
                if (path.startsWith("content://")) {
                    extractor.setDataSource(context, Uri.parse(path), null)
                } else {
                    extractor.setDataSource(path)
                }
                var format: MediaFormat? = null
                // Only the first track whose MIME type starts with "audio/" is selected; every
                // other track is ignored.
                for (i in 0 until extractor.trackCount) {
                    val f = extractor.getTrackFormat(i)
                    if ((f.getString(MediaFormat.KEY_MIME) ?: "").startsWith("audio/")) {
                        extractor.selectTrack(i)
                        format = f
                        break
                    }
                }
                // The catch below releases the extractor.
                val f = format ?: error("No audio track")
                if (f.containsKey(MediaFormat.KEY_DURATION)) {
                    durationUs = f.getLong(MediaFormat.KEY_DURATION)
                }
                // Channel count and sample rate are read without a containsKey check, so a format
                // lacking either throws here and the catch below releases the extractor and codec.
                srcCh = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                // Built from the container's rate; replaced later if the decoder's output format
                // reports a different rate.
                resampler = Resampler(f.getInteger(MediaFormat.KEY_SAMPLE_RATE))
                val mime = f.getString(MediaFormat.KEY_MIME)!!
                val c = MediaCodec.createDecoderByType(mime)
                codec = c
                c.configure(f, null, null, 0)
                c.start()
            } catch (e: Exception) {
                // close tolerates a null codec and swallows release errors, so it can run on a
                // half-built decoder before the original exception is rethrown out of the
                // constructor.
                close()
                throw e
            }
        }

        /** Next decoded chunk as interleaved-stereo float at 44.1k, or null at EOS. */
        fun next(): FloatArray? {
            // codec is null after close, so a closed decoder reports end of stream at once.
            val c = codec ?: return null
            // Counts passes after input EOS where no output buffer arrived; each pass waits up to
            // 10 ms on dequeueOutputBuffer, so 500 spins treat a stalled drain as the end after
            // about 5 s.
            var emptySpins = 0
            while (!outputDone) {
                // At most one input buffer is fed per pass before output is polled once, so
                // feeding and draining interleave and neither side starves.
                if (!inputDone) {
                    val i = c.dequeueInputBuffer(10_000)
                    if (i >= 0) {
                        val buf = c.getInputBuffer(i)!!
                        val size = extractor.readSampleData(buf, 0)
                        if (size < 0) {
                            // A negative size from readSampleData means the extractor is
                            // exhausted; EOS is signalled with an empty buffer carrying the flag.
                            c.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            c.queueInputBuffer(i, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIdx = c.dequeueOutputBuffer(info, 10_000)
                // A format change carries no buffer to release, so the loop simply continues with
                // the new layout and rate.
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val f = c.outputFormat
                    if (f.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        srcCh = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    }
                    // A format without KEY_PCM_ENCODING is treated as 16-bit integer PCM.
                    isFloat = f.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                        f.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                    if (f.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        // A new Resampler starts unprimed, dropping the previous one's carried
                        // position and last frame.
                        resampler = Resampler(f.getInteger(MediaFormat.KEY_SAMPLE_RATE))
                    }
                    continue
                }
                if (outIdx >= 0) {
                    var result: FloatArray? = null
                    val buf = c.getOutputBuffer(outIdx)
                    if (buf != null && info.size > 0) {
                        // Only non-empty buffers update positionUs, so a trailing empty EOS buffer
                        // does not move progress.
                        positionUs = info.presentationTimeUs
                        buf.position(info.offset)
                        buf.limit(info.offset + info.size)
                        buf.order(ByteOrder.LITTLE_ENDIAN)
                        // Guards the divisions below against a reported channel count below 1.
                        val ch = if (srcCh < 1) 1 else srcCh
                        // Example: a 4096-byte buffer of 16-bit stereo gives 4096 / (2 × 2) = 1024
                        // frames; the same bytes as float stereo give 512.
                        val frames = if (isFloat) {
                            info.size / (4 * ch)
                        } else {
                            info.size / (2 * ch)
                        }
                        val stereo = FloatArray(frames * 2)
                        if (isFloat) {
                            val fb = buf.asFloatBuffer()
                            for (i in 0 until frames) {
                                val l = fb.get(i * ch)
                                val r = if (ch > 1) fb.get(i * ch + 1) else l
                                stereo[i * 2] = l
                                stereo[i * 2 + 1] = r
                            }
                        } else {
                            val sb = buf.asShortBuffer()
                            for (i in 0 until frames) {
                                // Signed 16-bit samples are scaled by 1/32768 into the range −1 to
                                // just under 1.
                                val l = sb.get(i * ch) / 32768f
                                val r = if (ch > 1) sb.get(i * ch + 1) / 32768f else l
                                stereo[i * 2] = l
                                stereo[i * 2 + 1] = r
                            }
                        }
                        // The resampler may return an empty array when its carried position is
                        // already past this block; that case is handled below by continuing the
                        // loop.
                        result = resampler!!.process(stereo, frames)
                    }
                    // The buffer is released before returning so the codec can reuse it; the EOS
                    // flag is checked on the same BufferInfo afterwards.
                    c.releaseOutputBuffer(outIdx, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                    // Empty results never end the call; the loop keeps going until real audio or
                    // end of stream, and any output resets the spin counter.
                    if (result != null && result.isNotEmpty()) return result
                    emptySpins = 0
                    continue
                }
                if (inputDone) {
                    emptySpins++
                    if (emptySpins > 500) outputDone = true
                }
            }
            // null means end of stream, including when the spin limit forced outputDone.
            return null
        }

        /**
         * Each release step has its own try so one failure never skips the rest; codec is nulled
         * so a later next returns null and a repeated close skips the codec.
         */
        override fun close() {
            try {
                codec?.stop()
            } catch (_: Exception) {
            }
            try {
                codec?.release()
            } catch (_: Exception) {
            }
            codec = null
            try {
                extractor.release()
            } catch (_: Exception) {
            }
        }
    }

    /** Streaming linear resampler to 44.1k. Pass-through when already 44.1k. */
    class Resampler(inRate: Int) {
        private val passthrough = inRate == SR
        /**
         * step is input frames advanced per output frame; a 48 kHz source gives 48000 / 44100 ≈
         * 1.0884, so 1000 input frames yield about 919 output frames.
         */
        private val step = inRate.toDouble() / SR
        private var primed = false
        private var lastL = 0f
        private var lastR = 0f
        /**
         * t is the read position in the current block's frame coordinates and carries the
         * fractional remainder across calls. Output at t interpolates between input frames t−1 and
         * t, with frame −1 being the previous block's last frame held in lastL and lastR, so
         * output lags the input by one frame.
         */
        private var t = 0.0

        fun process(src: FloatArray, frames: Int): FloatArray {
            // frames == 0 returns an empty array before src[0] is touched; pass-through returns
            // src itself when it is exactly sized, otherwise a trimmed copy.
            if (passthrough || frames == 0) {
                if (src.size == frames * 2) return src
                return src.copyOf(frames * 2)
            }
            // Priming the held frame with the first input frame makes the very first output sample
            // equal src[0] instead of ramping up from zero.
            if (!primed) {
                lastL = src[0]
                lastR = src[1]
                primed = true
            }
            // outCap counts the positions t, t+step, … below frames, plus one spare; with t = 0,
            // frames = 1000 and step 1.0884 that is 918 + 1 = 919, which matches the positions 0
            // through 918·step.
            val outCap = if (t < frames) ((frames - t) / step).toInt() + 1 else 0
            val out = FloatArray(outCap * 2)
            var oi = 0
            while (t < frames && oi < out.size) {
                val i0 = t.toInt()
                val frac = (t - i0).toFloat()
                val aL = if (i0 == 0) lastL else src[(i0 - 1) * 2]
                val aR = if (i0 == 0) lastR else src[(i0 - 1) * 2 + 1]
                val bL = src[i0 * 2]
                val bR = src[i0 * 2 + 1]
                out[oi++] = aL + (bL - aL) * frac
                out[oi++] = aR + (bR - aR) * frac
                t += step
            }
            // Rebases t onto the next block; a position of 1000.2 after a 1000-frame block becomes
            // 0.2.
            t -= frames
            // The last input frame is held for the next block's i0 == 0 interpolation.
            lastL = src[(frames - 1) * 2]
            lastR = src[(frames - 1) * 2 + 1]
            return if (oi == out.size) out else out.copyOf(oi)
        }
    }

    /**
     * continuation marks a source that is streamed straight through processContinuation, kept out
     * of smart ordering and background decoding; trimEndMs is how much of its end is dropped, and
     * voicePath is only used for plain songs.
     */
    data class Input(
        val path: String,
        val title: String,
        val artist: String,
        val voicePath: String?,
        val continuation: Boolean = false,
        val trimEndMs: Long = 0,
    )

    /**
     * startMs is the output time at which the song's crossfade begins, or its first frame when
     * nothing precedes it.
     */
    data class Chapter(val title: String, val startMs: Long)

    /**
     * order lists indices into the inputs in mixing order and still includes songs that ended up
     * in skipped; durationMs comes from the frames actually emitted.
     */
    data class Result(
        val outputPath: String,
        val durationMs: Long,
        val chapters: List<Chapter>,
        val skipped: List<String>,
        val order: List<Int>,
    )

    /**
     * A song fully decoded to a temp 16-bit stereo PCM file at 44.1k, with
     * its sounding range, loudness gain and musical features.
     */
    class Decoded(
        val file: File,
        val startFrame: Long,
        val endFrame: Long,
        val gain: Float,
        val features: TrackFeatures,
    )

    /** Reads 16-bit stereo PCM from a temp file as floats scaled by [gain]. */
    class PcmReader(file: File, startFrame: Long, private val gain: Float) {
        /**
         * The file holds 4 bytes per stereo frame, two little-endian shorts.
         */
        private val input = BufferedInputStream(FileInputStream(file), 65536)
        /**
         * Reused between reads and only ever grown when a larger request arrives.
         */
        private var bytes = ByteArray(CHUNK * 4)

        init {
            // skip may move fewer bytes than asked, so it loops until the start frame is reached
            // or skip makes no progress at end of file, after which every read returns zeros.
            var skip = startFrame * 4
            while (skip > 0) {
                val s = input.skip(skip)
                if (s <= 0) break
                skip -= s
            }
        }

        /** Exactly [frames] frames; zero-filled past end of file. */
        fun read(frames: Int): FloatArray {
            val out = FloatArray(frames * 2)
            val need = frames * 4
            if (bytes.size < need) bytes = ByteArray(need)
            var got = 0
            while (got < need) {
                val n = input.read(bytes, got, need - got)
                if (n <= 0) break
                got += n
            }
            // Only the bytes actually read are converted; got / 2 shorts fill the front of out and
            // the rest stays zero.
            val bb = ByteBuffer.wrap(bytes, 0, got).order(ByteOrder.LITTLE_ENDIAN)
            var i = 0
            while (i < got / 2) {
                // The loudness gain is applied here, with no clamp, so every caller receives
                // already-levelled samples that may exceed ±1.
                out[i] = bb.short / 32768f * gain
                i++
            }
            return out
        }

        fun close() {
            try {
                input.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Streaming fractional-rate reader. Each chunk advances through the
     * source at a rate interpolated linearly from r0 to r1, with linear
     * interpolation between neighbouring frames.
     */
    class VarispeedReader(private val src: PcmReader) {
        /**
         * pos is a fractional source frame index counted from the frame the wrapped PcmReader
         * started at.
         */
        var pos = 0.0
            private set
        /**
         * buf holds bufFrames frames beginning at source frame bufStart.
         */
        private var buf = FloatArray(0)
        private var bufStart = 0L
        private var bufFrames = 0

        /**
         * Grows the window until lastNeeded lies inside it. Each pass reads one CHUNK, which
         * zero-fills at end of file so the loop always ends, and drops frames before floor(pos) −
         * 1, keeping one frame behind the read position. Example: bufStart 0, bufFrames 4096, pos
         * 4095.3, need 4096 gives keepFrom 4094, keep 2 and a new window of 4098 frames starting
         * at 4094.
         */
        private fun ensure(lastNeeded: Long) {
            while (bufStart + bufFrames <= lastNeeded) {
                val keepFrom = (Math.floor(pos).toLong() - 1).coerceAtLeast(bufStart)
                val drop = (keepFrom - bufStart).toInt()
                val keep = bufFrames - drop
                val add = src.read(CHUNK)
                val nb = FloatArray((keep + CHUNK) * 2)
                if (keep > 0) System.arraycopy(buf, drop * 2, nb, 0, keep * 2)
                System.arraycopy(add, 0, nb, keep * 2, add.size)
                buf = nb
                bufStart = keepFrom
                bufFrames = keep + CHUNK
            }
        }

        /** Round the read position to a whole frame after a fractional-rate ramp. */
        fun snapToFrame() { pos = pos.roundToLong().toDouble() }

        /**
         * The per-frame rate ramps linearly from r0 at the first output frame to r1 at the last;
         * with 3 frames, r0 = 1.0 and r1 = 1.2 the steps are 1.0, 1.1 and 1.2, so pos advances
         * 3.3.
         */
        fun read(outFrames: Int, r0: Double, r1: Double): FloatArray {
            val out = FloatArray(outFrames * 2)
            for (i in 0 until outFrames) {
                val r = if (outFrames > 1) r0 + (r1 - r0) * i / (outFrames - 1) else r0
                val idx = Math.floor(pos).toLong()
                val frac = (pos - idx).toFloat()
                // idx + 1 is always made resident so the right-hand neighbour exists for
                // interpolation.
                ensure(idx + 1)
                val o = (idx - bufStart).toInt()
                // Whole-frame positions are copied exactly, which is every frame when reading at
                // rate 1.0 from an integer pos.
                if (frac == 0f) {
                    out[i * 2] = buf[o * 2]
                    out[i * 2 + 1] = buf[o * 2 + 1]
                } else {
                    val aL = buf[o * 2]
                    val aR = buf[o * 2 + 1]
                    out[i * 2] = aL + (buf[(o + 1) * 2] - aL) * frac
                    out[i * 2 + 1] = aR + (buf[(o + 1) * 2 + 1] - aR) * frac
                }
                pos += r
            }
            return out
        }

        fun close() {
            src.close()
        }
    }

    // ---- mixdown state ----
    private var writer: AacWriter? = null
    /**
     * Frames handed to the encoder so far; chapter times and the result duration both derive from
     * it.
     */
    private var outFrames = 0L
    private var tail: FloatArray? = null       // reserved tail awaiting the crossfade
    /**
     * Number of valid frames in tail; processContinuation can set it to 0 while tail stays
     * non-null, which makes the next crossfade length 0.
     */
    private var tailFrames = 0
    /**
     * 0 means the next song is not tempo-matched.
     */
    private var prevBpm = 0.0
    private var voice: FloatArray? = null       // current TTS voice (interleaved float)
    private var voicePos = 0                    // interleaved index
    private var duck = 1f                       // continuous, eased duck multiplier
    /**
     * Time of the last forwarded progress report, used to throttle onProgress to one call per 250
     * ms.
     */
    private var lastProgressAt = 0L
    /**
     * A phase reports its own 0 to 1 progress, which is mapped into base + span × progress; the
     * smart-order prepass uses 0 to 0.25 and mixing uses 0.25 to 1 when it runs.
     */
    private var progressBase = 0.0
    private var progressSpan = 1.0

    // one-pole low-pass coefficient behind the crossfade bass swap
    private val bassCoef =
        (1 - Math.exp(-2 * Math.PI * BASS_HZ / SR)).toFloat()

    /**
     * Holds the temp stem and voice PCM files; every file in it is deleted when render ends.
     */
    private val workDir = File(context.cacheDir, "mix_render").also { it.mkdirs() }
    /**
     * Staging buffer for one emit burst of CHUNK interleaved frames, reused for every burst.
     */
    private val shortBuf = ShortArray(CHUNK * CH)

    /**
     * Also honours thread interrupts, which shutdownNow delivers to background decodes, so those
     * tasks stop with CancelledException.
     */
    private fun checkCancel() {
        if (isCancelled() || Thread.currentThread().isInterrupted) {
            throw CancelledException()
        }
    }

    /** Block for the background decode; cancellation-aware (no deadlock on Cancel). */
    private fun <T> getOrThrow(f: Future<T>): T {
        // Waits in 200 ms slices so Cancel is noticed while a background decode is still running;
        // a CancelledException thrown inside the task is unwrapped so callers see the cancel
        // rather than an ExecutionException.
        while (true) {
            checkCancel()
            try {
                return f.get(200, TimeUnit.MILLISECONDS)
            } catch (_: TimeoutException) {
            } catch (e: ExecutionException) {
                val cause = e.cause
                if (cause is CancelledException) throw cause
                throw e
            }
        }
    }

    /**
     * Returns the finished Result, or throws CancelledException on cancel and
     * IllegalStateException when no song leaves a tail; on any exception the partial output is
     * deleted.
     */
    fun render(
        inputs: List<Input>,
        outputPath: String,
        crossfadeSeconds: Int,
        smartOrder: Boolean = false,
    ): Result {
        val chapters = mutableListOf<Chapter>()
        val skipped = mutableListOf<String>()
        val outFile = File(outputPath)
        outFile.parentFile?.mkdirs()
        // Any existing file at the output path is removed before the muxer creates a fresh one.
        if (outFile.exists()) outFile.delete()

        // The requested crossfade is clamped to 2–20 s and turned into frames; 8 s gives 352800.
        val xfNominal = crossfadeSeconds.coerceIn(2, 20).toLong() * SR
        // Two threads let the prepass analyse two sources at once; during the deck loop at most
        // one prefetch decode is queued at a time.
        val decodeExec = Executors.newFixedThreadPool(2)
        val writer = AacWriter(outputPath)
        this.writer = writer
        // Set only after writer.finish, so the finally block knows whether to abort and delete.
        var success = false
        try {
            // ---- 1. Feature scan → mixing order ----
            // A failed analysis never fails the mix; the song gets unknown features.
            var order = inputs.indices.toList()
            // Only non-continuation sources are analysed and reordered, and only when there are
            // more than two of them.
            val sourceIdx = inputs.indices.filter { !inputs[it].continuation }
            if (smartOrder && sourceIdx.size > 2) {
                progressBase = 0.0
                progressSpan = 0.25
                var done = 0
                // Tasks run on executor threads, so the counter and report are guarded by the
                // renderer's monitor and onProgress is called from those threads during this
                // phase; results are collected in sourceIdx order.
                val feat = sourceIdx.map { i ->
                    decodeExec.submit(Callable {
                        val f = try {
                            analyseOnly(inputs[i].path)
                        } catch (ce: CancelledException) {
                            throw ce
                        } catch (_: Exception) {
                            TrackFeatures.UNKNOWN
                        }
                        synchronized(this@MixRenderer) {
                            done++
                            report(done.toDouble() / sourceIdx.size,
                                "Reading tempo & key $done/${sourceIdx.size}")
                        }
                        f
                    })
                }.map { getOrThrow(it) }
                // MixOrdering.order returns positions into feat, mapped back to input indices;
                // continuations are appended after all reordered songs.
                val ordered = MixOrdering.order(feat).map { sourceIdx[it] }
                val continuations = inputs.indices.filter { inputs[it].continuation }
                order = ordered + continuations
                progressBase = 0.25
                progressSpan = 0.75
            }

            // ---- 2. Deck loop with one-deep background prefetch ----
            val n = order.size
            // The decode for position 0 is queued before the loop, and each iteration queues k + 1
            // right after taking k's result, so one decode runs ahead while song k mixes.
            var pending = submitDecode(inputs, order, 0, decodeExec)
            for (k in 0 until n) {
                checkCancel()
                val item = inputs[order[k]]

                if (item.continuation) {
                    // A continuation is decoded synchronously on this thread; the following
                    // position is queued only after it finishes.
                    processContinuation(item, xfNominal, k, n)
                    pending = submitDecode(inputs, order, k + 1, decodeExec)
                    continue
                }

                report(k.toDouble() / n, "Analysing ${k + 1}/$n • ${item.title}")
                // A failed or empty decode arrives here as null.
                val dec = if (pending != null) getOrThrow(pending) else null
                pending = submitDecode(inputs, order, k + 1, decodeExec)

                // A failed decode or a sounding range under 5 s skips the song: its temp file is
                // deleted and its title listed in skipped.
                if (dec == null || dec.endFrame - dec.startFrame < SR * 5L) {
                    dec?.file?.delete()
                    skipped.add(item.title)
                    continue
                }
                try {
                    processSong(dec, item, xfNominal, k, n, chapters)
                } finally {
                    dec.file.delete()
                }
            }

            // ---- 3. Flush the held-back tail with a last fade ----
            val lastTail = tail
                ?: throw IllegalStateException("None of the songs could be decoded")
            // The final fade covers the last 6 s of the tail, or all of it when shorter; a 3 s
            // tail is faded over all 132300 frames, from gain 1 down towards 0.
            val fadeLen = min(tailFrames, (SR * FADE_OUT_SEC).toInt())
            val startIdx = tailFrames - fadeLen
            for (i in 0 until fadeLen) {
                val g =
                    Math.cos((i.toDouble() / fadeLen) * Math.PI / 2.0).toFloat()
                lastTail[(startIdx + i) * 2] *= g
                lastTail[(startIdx + i) * 2 + 1] *= g
            }
            // The faded tail goes through emit with the limiter, like every crossfade and body
            // chunk.
            emit(lastTail, 0, tailFrames)

            // Resetting the mapping makes the final report land on exactly 1.0, which passes the
            // throttle.
            progressBase = 0.0
            progressSpan = 1.0
            report(1.0, "Finalising mix…")
            // finish drains the encoder and closes the muxer; only this path leaves a playable
            // file.
            writer.finish()
            this.writer = null
            success = true
            return Result(
                outputPath = outputPath,
                durationMs = outFrames * 1000 / SR,
                chapters = chapters,
                skipped = skipped,
                order = order,
            )
        } finally {
            // shutdownNow interrupts any running prefetch, which stops at its next checkCancel.
            decodeExec.shutdownNow()
            if (!success) {
                this.writer?.abort()
                this.writer = null
                outFile.delete()
            }
            // Also removes stems left by a prefetch that was still running when the loop ended.
            workDir.listFiles()?.forEach { it.delete() }
        }
    }

    /**
     * Queue song [index] for full decoding on the background executor —
     * only for plain songs; continuations are streamed by
     * processContinuation instead.
     */
    private fun submitDecode(
        inputs: List<Input>,
        order: List<Int>,
        index: Int,
        exec: ExecutorService,
    ): Future<Decoded?>? {
        // Returns null past the end of the order or for a continuation, which the deck loop
        // handles without a pending decode.
        if (index >= order.size) return null
        val item = inputs[order[index]]
        if (item.continuation) return null
        return exec.submit(Callable {
            try {
                // Stems are named by order position, so the stem being mixed and the one being
                // prefetched never share a file.
                decodeToPcm(item.path, File(workDir, "stem_$index.pcm"))
            } catch (ce: CancelledException) {
                throw ce
            } catch (_: Exception) {
                // Any failure other than cancel becomes null, so render skips that song instead of
                // aborting the whole mix.
                null
            }
        })
    }

    /**
     * Fully decode one source to a temp 16-bit stereo PCM file, find where
     * sound starts and ends, compute a loudness gain and, when [analyse]
     * is set, its musical features. Returns null when nothing audible
     * was decoded.
     */
    private fun decodeToPcm(
        path: String,
        out: File,
        analyse: Boolean = true,
    ): Decoded? {
        val bos = BufferedOutputStream(FileOutputStream(out), 65536)
        val analyzer = if (analyse) MixAnalyzer() else null
        try {
            // Staging buffer flushed to the stream whenever less than one 4-byte frame of room
            // remains.
            val bb = ByteBuffer.allocate(65536).order(ByteOrder.LITTLE_ENDIAN)
            var sumSq = 0.0
            var nSq = 0L
            var firstSound = -1L
            var lastSound = -1L
            var idx = 0L
            PcmDecoder(path).use { dec ->
                while (true) {
                    checkCancel()
                    val chunk = dec.next() ?: break
                    val frames = chunk.size / 2
                    analyzer?.feed(chunk, frames)
                    var i = 0
                    while (i < frames) {
                        val l = chunk[i * 2]
                        val r = chunk[i * 2 + 1]
                        // Only sounding frames enter the RMS, so silence and quiet gaps do not
                        // lower the loudness estimate or raise the gain.
                        if (max(abs(l), abs(r)) > SILENCE) {
                            if (firstSound < 0) firstSound = idx
                            sumSq += (l * l + r * r)
                            nSq++
                            lastSound = idx
                        }
                        if (bb.remaining() < 4) {
                            bos.write(bb.array(), 0, bb.position())
                            bb.clear()
                        }
                        // Every frame is written, silence included, so a frame's byte offset in
                        // the file is always idx × 4.
                        bb.putShort(toPcm(l))
                        bb.putShort(toPcm(r))
                        idx++
                        i++
                    }
                }
            }
            if (bb.position() > 0) bos.write(bb.array(), 0, bb.position())
            bos.flush()
            // Nothing decoded or nothing above SILENCE returns null; the file stays in workDir
            // until render's cleanup.
            if (idx <= 0 || firstSound < 0) return null

            // Leading silence is skipped only up to 12 s: a first sound at 30 s gives a start at
            // 12 s, keeping 18 s of near-silence.
            val start = min(firstSound, SR * 12L)
            // Trailing quiet is trimmed by at most 20 s: a 200 s file whose last sound is at 150 s
            // ends at max(150 s, 180 s) = 180 s.
            val end = min(idx, max(lastSound + 1, idx - SR * 20L))
            // Mean square per sample over both channels, hence nSq × 2.
            val rms = if (nSq > 0) sqrt(sumSq / (nSq * 2.0)) else 0.0
            // Example: an RMS of 0.085 gives 0.17 / 0.085 = 2.0; an RMS of 0.05 would give 3.4 and
            // is clamped to 2.5.
            val gain = if (rms > 1e-4) {
                (TARGET_RMS / rms).toFloat().coerceIn(0.4f, 2.5f)
            } else {
                1f
            }
            return Decoded(out, start, end, gain, analyzer?.finish() ?: TrackFeatures.UNKNOWN)
        } finally {
            try {
                bos.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Emit [dec] as the next song: crossfade from the held tail at the
     * tempo ratio to the previous song, glide the rate back to 1.0, play
     * the body, then reserve the new tail.
     */
    private fun processSong(
        dec: Decoded,
        item: Input,
        xfNominal: Long,
        k: Int,
        n: Int,
        chapters: MutableList<Chapter>,
    ) {
        // ---- Phase A: when crossfading, start on a beat within 2 s ----
        var offset = dec.startFrame
        // A beat is looked for only when there is a tail to crossfade from, and its position is
        // taken only when it lands within 2 s after the sounding start; otherwise the start stays.
        if (tail != null && dec.features.hasBeatGrid) {
            val b1 = dec.features.beatAtOrAfter(offset.toDouble()).roundToLong()
            if (b1 in offset until offset + 2 * SR) offset = b1
        }
        // Source frames available from the chosen start to the trimmed end.
        val frames = dec.endFrame - offset
        val reader = VarispeedReader(PcmReader(dec.file, offset, dec.gain))
        try {
            // ---- Phase B: tempo ratio, crossfade length and new reserve ----
            val rRaw = if (tail != null && dec.features.hasBeatGrid && prevBpm > 0) {
                // A null tempo ratio means no tempo match, so the song plays at rate 1.0.
                MixOrdering.tempoRatio(prevBpm, dec.features.bpm) ?: 1.0
            } else {
                1.0
            }
            val tOld = if (tail != null) {
                // The overlap is capped by the held tail and by a third of the new song at the
                // ratio; tail 352800, song 3,000,000 frames and ratio 1.05 give min(352800,
                // 952380) = 352800.
                min(tailFrames.toLong(), (frames / 3 / rRaw).toLong()).toInt()
            } else {
                0
            }
            // The new reserve is measured in source frames at rate 1.0 and is taken from the end
            // of this song.
            val vLen = computeReserve(dec.features, offset, dec.endFrame, xfNominal)

            val remaining = tailFrames - tOld
            // Chapter time is where the overlap starts: frames already out plus the part of the
            // old tail still to play alone.
            val chapterMs = (outFrames + max(0, remaining)) * 1000 / SR
            val title = if (item.artist.isNotBlank()) {
                "${item.artist} – ${item.title}"
            } else {
                item.title
            }
            chapters.add(Chapter(title, chapterMs))

            val oldTail = tail
            // outgoing tail past the transition plays out solo
            if (oldTail != null && tailFrames > tOld) {
                emit(oldTail, 0, tailFrames - tOld)
            }

            // TTS voice starts with the crossfade
            if (!item.voicePath.isNullOrBlank()) loadVoice(item.voicePath)

            // ---- Phase C: crossfade into the incoming song at the tempo ratio ----
            if (oldTail != null && tOld > 0) {
                // The incoming song is read at the constant rate rRaw for the whole overlap,
                // consuming about tOld × rRaw source frames.
                val incoming = reader.read(tOld, rRaw, rRaw)
                crossfade(oldTail, tailFrames - tOld, incoming, tOld)
            }

            // ---- Phase D: body up to the reserved tail ----
            val bodyTarget = (frames - vLen).toDouble()
            // glideFrames is at most 8 s of output and half the output frames left before
            // bodyTarget at the faster of rRaw and 1.0; with 30 s left and rRaw 1.04 that half is
            // about 636,057, so 352,800 frames are used.
            if (rRaw != 1.0) {
                // glide the rate back to 1.0 over at most RAMP_BACK_SEC
                val glideFrames = min(
                    (SR * RAMP_BACK_SEC).toLong(),
                    ((bodyTarget - reader.pos) / max(rRaw, 1.0)).toLong() / 2,
                ).toInt()
                var done = 0
                while (done < glideFrames) {
                    val len = min(CHUNK, glideFrames - done)
                    // Chunk rates are linear in done, and each chunk's end rate equals the next
                    // one's start rate, so the ramp to 1.0 has no steps.
                    val r0 = rRaw + (1 - rRaw) * done / glideFrames
                    val r1 = rRaw + (1 - rRaw) * (done + len) / glideFrames
                    emit(reader.read(len, r0, r1), 0, len)
                    done += len
                }
                reader.snapToFrame() // back to whole frames after the glide
            }
            // the very first song fades in; later ones enter through the crossfade
            val fadeIn = if (oldTail == null) (SR * FADE_IN_SEC).toLong() else 0L

            val bodyStartPos = reader.pos
            var bodyFrames = 0L
            // Runs until within half a frame of bodyTarget; len is the ceiling of what remains,
            // capped at CHUNK, so from pos 1000 with target 1500 one 500-frame chunk ends exactly
            // on it.
            while (reader.pos < bodyTarget - 0.5) {
                checkCancel()
                val len = min(CHUNK.toDouble(), ceil(bodyTarget - reader.pos)).toInt()
                    .coerceAtLeast(1)
                val chunk = reader.read(len, 1.0, 1.0)
                // Quarter-sine fade-in from 0 over the first 1.5 s of the body, measured in body
                // frames rather than source position.
                if (fadeIn > 0 && bodyFrames < fadeIn) {
                    for (i in 0 until len) {
                        val pos = bodyFrames + i
                        if (pos >= fadeIn) break
                        val g = sin((pos.toDouble() / fadeIn) * Math.PI / 2.0).toFloat()
                        chunk[i * 2] *= g
                        chunk[i * 2 + 1] *= g
                    }
                }
                emit(chunk, 0, len)
                bodyFrames += len
                // Song progress is the share of body source frames consumed, mapped into this
                // song's slot k / n to (k + 1) / n.
                val prog = (reader.pos - bodyStartPos) /
                    max(1.0, bodyTarget - bodyStartPos)
                report((k + prog) / n, "Mixing ${k + 1}/$n • ${item.title}")
            }
            // The reserve becomes the outgoing tail for the next song's crossfade, and prevBpm
            // becomes 0 when this song has no beat grid.
            tail = reader.read(vLen, 1.0, 1.0)
            tailFrames = vLen
            prevBpm = if (dec.features.hasBeatGrid) dec.features.bpm else 0.0
        } finally {
            // Closing the VarispeedReader closes the underlying PcmReader file.
            reader.close()
        }
    }

    /**
     * Continuation track: streamed straight to the output without a
     * crossfade, dropping its last [Input.trimEndMs]. The surviving end
     * becomes the reserved tail for the next song.
     */
    private fun processContinuation(
        input: Input,
        xfNominal: Long,
        k: Int,
        n: Int,
    ) {
        // Example: trimEndMs 2000 gives 88200 frames to drop.
        val cut = (input.trimEndMs * SR / 1000).toInt() // frames to drop from the tail

        // Stream the decode through a (trimmed + 60 s) ring buffer so a
        // continuation's FULL length never lands in memory at once.
        val maxKeep = cut + 60 * SR // keep the last 60 s below the cut
        // head is the oldest frame in the ring and kept how many are stored; once kept reaches
        // maxKeep every new frame pushes the oldest out to the output.
        val ring = FloatArray(maxKeep * 2)
        val buf = FloatArray(CHUNK * 2)
        var bn = 0
        var head = 0
        var kept = 0
        // A tail held from the song before plays out first, so the output stays in order, and
        // none is left held or tempo-matched to.
        tail?.let { emit(it, 0, tailFrames) }
        tailFrames = 0
        prevBpm = 0.0
        PcmDecoder(input.path).use { dec ->
            while (true) {
                checkCancel()
                val chunk = dec.next() ?: break
                val fr = chunk.size / 2
                for (i in 0 until fr) {
                    // When full, the oldest frame moves to buf and the new frame overwrites its
                    // slot; with room for 3 frames, a, b and c fill it and d evicts a.
                    if (kept == maxKeep) {
                        buf[bn * 2] = ring[head * 2]
                        buf[bn * 2 + 1] = ring[head * 2 + 1]
                        bn++
                        if (bn == CHUNK) {
                            // Continuation audio is written with the limiter off.
                            emit(buf, 0, bn, limiter = false)
                            bn = 0
                        }
                        ring[head * 2] = chunk[i * 2]
                        ring[head * 2 + 1] = chunk[i * 2 + 1]
                        head = (head + 1) % maxKeep
                    } else {
                        // Before the ring is full, each frame lands at head + kept.
                        val ri = ((head + kept) % maxKeep) * 2
                        ring[ri] = chunk[i * 2]
                        ring[ri + 1] = chunk[i * 2 + 1]
                        kept++
                    }
                }
                // Progress follows the decoder's presentation time and is skipped when the
                // duration is unknown.
                if (dec.durationUs > 0) {
                    report((k + (dec.positionUs.toDouble() / dec.durationUs).coerceIn(0.0, 1.0)) / n,
                        "Continuing your mix…")
                }
            }
        }
        // Flushes evicted frames still waiting in buf.
        if (bn > 0) emit(buf, 0, bn, limiter = false)

        // Surviving tail = ring minus the truncated part, in order.
        val len = (kept - cut).coerceAtLeast(0)
        val survivor = FloatArray(len * 2)
        for (i in 0 until len) {
            val ri = ((head + i) % maxKeep) * 2
            survivor[i * 2] = ring[ri]
            survivor[i * 2 + 1] = ring[ri + 1]
        }
        // Below 4 s the survivor is written out whole and no new tail is reserved.
        if (len < (SR * 4))
        {
            emit(survivor, 0, len, limiter = false)
            return
        }
        // Features come from the survivor alone, at most 60 s of audio.
        val analyzer = MixAnalyzer()
        analyzer.feed(survivor, len)
        val f = analyzer.finish()
        // Same reserve rule as the main loop, capped at half the survivor.
        val reserve =
            computeReserve(f, 0, len.toLong(), xfNominal).coerceAtMost(len / 2)
        val bulk = len - reserve
        // Everything but the reserve is emitted now; the reserve becomes the tail for the next
        // song.
        emit(survivor, 0, bulk, limiter = false)
        tail = survivor.copyOfRange(bulk * 2, len * 2)
        tailFrames = reserve
        prevBpm = if (f.hasBeatGrid) f.bpm else 0.0
    }

    /** Equal-power crossfade of the held tail into [incoming] with a bass swap. */
    private fun crossfade(tail: FloatArray, tStart: Int, incoming: FloatArray, len: Int) {
        val out = FloatArray(len * 2)
        // The outgoing low-pass starts at its first sample so its bass path does not sweep up from
        // zero; the incoming deck's low-pass starts from 0.
        var al = tail[tStart * 2]
        var ar = tail[tStart * 2 + 1]
        var bl = 0f
        var br = 0f
        for (i in 0 until len) {
            // x is the centre of frame i within the overlap; cos² + sin² = 1 keeps the summed
            // power constant, and at x = 0.5 both weights are about 0.707.
            val x = (i + 0.5) / len
            val wOut = Math.cos(x * Math.PI / 2).toFloat()
            val wIn = Math.sin(x * Math.PI / 2).toFloat()
            // the lows swap decks around the midpoint of the crossfade
            val mask = smoothStep(0.42, 0.58, x).toFloat()
            val keep = 1f - mask
            val ti = (tStart + i) * 2
            val oL = tail[ti]
            val oR = tail[ti + 1]
            // one-pole low-pass splits each deck into bass and the rest
            al += (oL - al) * bassCoef
            ar += (oR - ar) * bassCoef
            val iL = incoming[i * 2]
            val iR = incoming[i * 2 + 1]
            bl += (iL - bl) * bassCoef
            br += (iR - br) * bassCoef
            // Each deck splits into lows plus what remains; the incoming lows are scaled by mask
            // and the outgoing by keep, so before 42 % of the overlap only the outgoing bass
            // sounds and after 58 % only the incoming, under the equal-power weights.
            out[i * 2] = (mask * bl + (iL - bl)) * wIn + (keep * al + (oL - al)) * wOut
            out[i * 2 + 1] = (mask * br + (iR - br)) * wIn + (keep * ar + (oR - ar)) * wOut
        }
        emit(out, 0, len)
    }

    /** Analysis-only pass (no mixdown) for the optional smart-order prepass. */
    private fun analyseOnly(path: String): TrackFeatures {
        // Decodes without writing PCM, feeding every chunk to the analyzer and checking for cancel
        // per chunk.
        val analyzer = MixAnalyzer()
        PcmDecoder(path).use { dec ->
            while (true) {
                checkCancel()
                val chunk = dec.next() ?: break
                analyzer.feed(chunk, chunk.size / 2)
            }
        }
        return analyzer.finish()
    }

    /**
     * Crossfade reserve for one outgoing song. With a beat grid it spans
     * 8, 16 or 32 beats (whichever is closest to the nominal crossfade),
     * starting on the beat nearest that point, clamped to at least 2 s and
     * at most max(2 s, min(length / 3, MAX_RESERVE_SEC)). Without a grid it
     * is the nominal length capped the same way, but at least 1 s.
     */
    private fun computeReserve(
        f: TrackFeatures,
        start: Long,
        endFrame: Long,
        xfNominal: Long,
    ): Int {
        // A third of the sounding length, capped at 24 s; a 60 s song gives 20 s.
        val maxReserve = min((endFrame - start) / 3, (MAX_RESERVE_SEC * SR).toLong())
        if (!f.hasBeatGrid) {
            return min(xfNominal, maxReserve).toInt().coerceAtLeast(SR)
        }
        // beatPeriod is compared with a frame count here; with 22050 frames per beat and a nominal
        // 352800, 8 beats are 176400 off and 16 beats exactly match, so 16 wins; ties keep the
        // smaller multiple.
        val mult = intArrayOf(8, 16, 32)
        var best = mult[0]
        var bestDev = abs(
            mult[0] * f.beatPeriod - xfNominal)
        for (i in 1..2) {
            val dev = abs(
                mult[i] * f.beatPeriod - xfNominal)
            if (dev < bestDev) {
                bestDev = dev
                best = mult[i]
            }
        }

        // The span runs from the beat nearest the point best beats before the end; with end
        // 10,000,000, 16 beats of 22050 frames and a nearest beat at 9,650,000 it is 350,000
        // frames before clamping.
        val lastDown = f.nearestBeat(endFrame - f.beatPeriod * best)
        val span = (endFrame - lastDown).roundToLong()
        return span.coerceIn(2L * SR, max(2L * SR, maxReserve)).toInt()
    }

    /** Load the TTS voice clip so emit() mixes it over the next frames. */
    private fun loadVoice(path: String) {
        // The clip is decoded without analysis into a temp file, read wholly into memory and the
        // file deleted.
        val tmp = File(workDir, "voice.pcm")
        try {
            val d = decodeToPcm(path, tmp, false) ?: return
            // Length runs from frame 0 to the trimmed end, so leading silence stays and trailing
            // quiet is cut as for songs.
            val n = d.endFrame.toInt()
            // Returning early leaves voice as it was.
            if (n <= 0 || n > SR * 60) return // clips over 60 s are skipped
            var g = d.gain * 1.25f // a little extra boost for the voice, capped at 3×
            if (g > 3f) g = 3f
            val r = PcmReader(d.file, 0, g)
            try {
                // Replaces any clip still playing and restarts from its first sample.
                voice = r.read(n)
                voicePos = 0
            } finally {
                r.close()
            }
        } catch (ce: CancelledException) {
            throw ce
        } catch (_: Exception) {
            // Any other failure clears voice, so the song plays without a clip.
            voice = null
        } finally {
            tmp.delete()
        }
    }

    /** Mix in the voice with ducking, optionally limit, convert to 16-bit and encode. */
    private fun emit(src: FloatArray, frameOffset: Int, frames: Int, limiter: Boolean = true) {
        // Walks the frames in CHUNK bursts because shortBuf holds one burst.
        var f = 0
        while (f < frames) {
            val burst = min(CHUNK, frames - f)
            for (i in 0 until burst) {
                val si = (frameOffset + f + i) * 2
                var l = src[si]
                var r = src[si + 1]
                val v = voice
                // While clip samples remain the duck target is VOICE_DUCK, otherwise 1.
                val want = if (v != null && voicePos < v.size) VOICE_DUCK else 1f
                // continuous ~57 ms time constant: no staircase steps
                duck += (want - duck) * 0.0004f
                // Once duck is back within 0.1 % of unity and no clip is playing, the music is
                // left unscaled.
                if (duck < 0.999f || want < 1f) {
                    l *= duck
                    r *= duck
                }
                // The clip is added after ducking so it is never attenuated; it advances two
                // samples per frame and clears itself at its end.
                if (v != null && voicePos < v.size) {
                    l += v[voicePos]
                    r += v[voicePos + 1]
                    voicePos += 2
                    if (voicePos >= v.size) {
                        voice = null
                        voicePos = 0
                    }
                }
                // Limiting comes after the voice is summed, so the sum is what gets saturated.
                if (limiter) {
                    l = limit(l)
                    r = limit(r)
                }
                shortBuf[i * 2] = toPcm(l)
                shortBuf[i * 2 + 1] = toPcm(r)
            }
            // writer is only set inside render, so emit is only valid during a render.
            writer!!.write(shortBuf, burst)
            outFrames += burst
            f += burst
        }
    }

    /** Soft saturator: transparent below 0.88, smoothly to 0.99 ceiling. */
    private fun limit(x: Float): Float {
        // Example: 1.0 maps to 0.88 + 0.11 × tanh(1.09) ≈ 0.968; the magnitude never reaches 0.99.
        val a = x.absoluteValue
        if (a <= 0.88f) return x
        val y = 0.88f + 0.11f * Math.tanh(((a - 0.88f) / 0.11f).toDouble()).toFloat()
        return if (x < 0) -y else y
    }

    /**
     * Cubic ease from 0 at e0 to 1 at e1; with 0.42 and 0.58, x = 0.5 gives t = 0.5 and a result
     * of 0.5.
     */
    private fun smoothStep(e0: Double, e1: Double, x: Double): Double {
        val t = ((x - e0) / (e1 - e0)).coerceIn(0.0, 1.0)
        return t * t * (3 - 2 * t)
    }

    /**
     * Scales by 32767, truncates towards zero and clamps, so values beyond ±1 saturate.
     */
    private fun toPcm(x: Float): Short =
        (x * 32767f).toInt().coerceIn(-32768, 32767).toShort()

    /**
     * Reports within 250 ms of the last one are dropped unless the mapped value is 1.0; base 0.25,
     * span 0.75 and progress 0.5 report 0.625.
     */
    private fun report(progress: Double, message: String) {
        val now = System.currentTimeMillis()
        val mapped = (progressBase + progressSpan * progress.coerceIn(0.0, 1.0)).coerceIn(0.0, 1.0)
        if (now - lastProgressAt < 250 && mapped < 1.0) return
        lastProgressAt = now
        onProgress(mapped, message)
    }

    /** Streaming MediaCodec AAC-LC (44.1 kHz stereo) → MP4/M4A encoder. */
    class AacWriter(path: String) {
        /**
         * The muxer gets its track only when the encoder reports its output format, so it starts
         * lazily inside drain.
         */
        private val muxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        private val codec: MediaCodec
        private val info = MediaCodec.BufferInfo()
        private var track = -1
        private var started = false
        /**
         * Stereo frames queued so far; timestamps come from it, so 44100 frames give 1,000,000 µs.
         */
        private var framesIn = 0L

        init {
            val format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, SR, CH)
            format.setInteger(
                MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            format.setInteger(MediaFormat.KEY_BIT_RATE, 192_000)
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
        }

        /** @param frames number of stereo frames in [pcm]. */
        fun write(pcm: ShortArray, frames: Int) {
            var off = 0
            val total = frames * CH
            while (off < total) {
                val idx = codec.dequeueInputBuffer(10_000)
                if (idx >= 0) {
                    val buf = codec.getInputBuffer(idx)!!
                    buf.clear()
                    buf.order(ByteOrder.LITTLE_ENDIAN)
                    // Shorts per input buffer, rounded down to whole frames; a 16384-byte buffer
                    // holds 8192 shorts, up to 4096 frames.
                    val n = min(buf.capacity() / 2 - (buf.capacity() / 2) % CH, total - off)
                    buf.asShortBuffer().put(pcm, off, n)
                    val pts = framesIn * 1_000_000L / SR
                    codec.queueInputBuffer(idx, 0, n * 2, pts, 0)
                    framesIn += n / CH.toLong()
                    off += n
                }
                // A non-blocking drain after each attempt keeps output moving so input buffers
                // free up.
                drain(false)
            }
        }

        /**
         * Tries up to 300 times, each waiting up to 10 ms, to queue EOS, draining between tries;
         * then waits for EOS on the output before stopping the codec, and stops the muxer only if
         * it started.
         */
        fun finish() {
            var i = 0
            var queued = false
            while (!queued && i < 300) {
                i++
                val idx = codec.dequeueInputBuffer(10_000)
                if (idx >= 0) {
                    val pts = framesIn * 1_000_000L / SR
                    codec.queueInputBuffer(
                        idx, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM
                    )
                    queued = true
                } else {
                    drain(false)
                }
            }
            drain(true)
            codec.stop()
            codec.release()
            if (started) muxer.stop()
            muxer.release()
        }

        private fun drain(end: Boolean) {
            var tries = 0
            while (true) {
                // Final drains poll with a 10 ms timeout and give up after 300 empty polls;
                // ordinary drains return on the first empty poll.
                val idx = codec.dequeueOutputBuffer(info, if (end) 10_000L else 0L)
                when {
                    idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        // The muxer must have its track and be started before any sample can be
                        // written.
                        track = muxer.addTrack(codec.outputFormat)
                        muxer.start()
                        started = true
                    }
                    idx == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                        if (!end) return
                        tries++
                        if (tries > 300) return
                    }
                    idx >= 0 -> {
                        val buf = codec.getOutputBuffer(idx)
                        // Codec-config data reaches the muxer through the format given to
                        // addTrack, so these buffers are not written as samples.
                        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                            info.size = 0
                        }
                        // Samples that arrive before the muxer has started are dropped.
                        if (buf != null && info.size > 0 && started) {
                            buf.position(info.offset)
                            buf.limit(info.offset + info.size)
                            muxer.writeSampleData(track, buf, info)
                        }
                        codec.releaseOutputBuffer(idx, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                    }
                }
            }
        }

        /** Tear down the encoder without producing valid output (cancel/error). */
        fun abort() {
            // Each teardown step is guarded on its own so one failure never skips the rest, and
            // the muxer is stopped only if it started.
            try {
                codec.stop()
            } catch (_: Exception) {
            }
            try {
                codec.release()
            } catch (_: Exception) {
            }
            try {
                if (started) muxer.stop()
            } catch (_: Exception) {
            }
            try {
                muxer.release()
            } catch (_: Exception) {
            }
        }
    }
}
