package com.welnoza.welnoza_sound

/**
 * Everything the engine needs to know about a track to mix it well.
 *
 * -1 / 0 mean unknown (e.g. the track hasn't been analyzed yet).
 */
data class TrackFeatures(
    val bpm: Double,          // beats per minute; 0 = unknown
    val beatPeriod: Double,   // beat length; 0 = unknown
    val beatOffset: Double,   // position of the first beat; 0 = unknown
    val beatConfidence: Double, // 0..1 from the analyzer
    val keyIndex: Int,        // key index (0..11 major, 12..23 minor); -1 = unknown
    val energy: Double        // 0..1 loudness/intensity
) {
    /** Whether a usable beat grid is known and trustworthy enough to phrase on. */
    val hasBeatGrid: Boolean get() = bpm > 0 && beatPeriod > 0 && beatConfidence >= 0.30

    /**
     * The grid beat closest to the given [frame], i.e. a whole number of
     * [beatPeriod]s after [beatOffset]. Returns [frame] unchanged when there is no grid.
     */
    fun nearestBeat(frame: Double): Double {
        if (!hasBeatGrid) return frame
        // Math.round rounds halves up. Example: offset 100, period 500, frame 1320 → 2.44 → beat 2
        // → 1100.
        val n = Math.round((frame - beatOffset) / beatPeriod).toDouble()
        return n * beatPeriod + beatOffset
    }

    /**
     * First grid beat at or after [frame]. Returns [frame] unchanged when there is no grid.
     */
    fun beatAtOrAfter(frame: Double): Double {
        if (!hasBeatGrid) return frame
        // The same example gives ceil(2.44) = 3 → 1600. A frame exactly on a beat returns itself.
        val n = kotlin.math.ceil((frame - beatOffset) / beatPeriod)
        return n * beatPeriod + beatOffset
    }

    /** Camelot wheel code for display, e.g. "8A" / "5B"; "?" when unknown. */
    val camelot: String
        get() {
            if (keyIndex < 0) return "?"
            val minor = keyIndex >= 12
            val n = MixOrdering.camelotNumber(keyIndex)
            return "${n}${if (minor) "A" else "B"}"
        }

    companion object {
        /**
         * Energy 0.5 sits mid-range. Zero bpm and confidence keep hasBeatGrid false, and key -1
         * displays as "?".
         */
        val UNKNOWN = TrackFeatures(0.0, 0.0, 0.0, 0.0, -1, 0.5)
    }
}
