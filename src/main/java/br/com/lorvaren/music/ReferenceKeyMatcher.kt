/*
 * Estimates how many semitones a live chromagram sits from a song's recorded key. match builds a
 * reference pitch-class profile from a key template rotated to the source tonic. When at least
 * three chords parse from the text, it blends in a profile summed from those chords. It then
 * scores the observed chroma against all twelve rotations of that profile by cosine similarity.
 * The best and runner-up scores and the chord count are folded into a confidence value.
 */
package br.com.lorvaren.music

import kotlin.math.sqrt

/**
 * Matches a song's recorded tone against a live chromagram by scoring all
 * twelve transpositions of a key profile, optionally blended with the
 * harmony written in the song's chords.
 */
object ReferenceKeyMatcher {

    /**
     * semitoneShift lies in 0..11, score and secondScore are the top two cosines, and chordCount
     * counts only chords that parsed.
     */
    data class Match(
        val semitoneShift: Int,
        val score: Double,
        val secondScore: Double,
        val confidence: Double,
        val chordCount: Int,
    )

    fun match(
        content: String,
        sourceTone: String,
        observedChroma: DoubleArray,
        soundingOffset: Int = 0,
    ): Match? {
        data class Candidate(val shift: Int, val score: Double)

        /**
         * A chroma of the wrong length, an unreadable tone or an all-zero chroma yields null
         * instead of a guess.
         */
        if (observedChroma.size != 12) return null
        val sourceRoot = ChordTransposer.rootOf(sourceTone) ?: return null
        /**
         * Square-root compression flattens loud bins: bins 4 and 1 become 2 and 1, so they
         * normalize to 2/3 and 1/3 rather than 0.8 and 0.2.
         */
        val observed = observedChroma.normalized(compress = true) ?: return null
        val keyTemplate = (
            if (Regex("^[A-Ga-g][#b]?m(?!aj)", RegexOption.IGNORE_CASE).containsMatchIn(sourceTone.trim())) {
                MINOR_TEMPLATE
            } else MAJOR_TEMPLATE
            ).normalized()!!
        val keyProfile = keyTemplate.rotatedBy(sourceRoot)
        val chords = chordProfile(content, soundingOffset)
        val chordProfile = chords.first.normalized()
        // With at least three written chords, the chord profile is blended
        // into the key profile.
        val profile = if (chordProfile != null && chords.second >= 3) {
            // Both inputs sum to one and the weights sum to one, so the blend also sums to one.
            DoubleArray(12) { i ->
                0.56 * keyProfile[i] + 0.44 * chordProfile[i]
            }
        } else keyProfile

        val candidates = (0..11).map { shift ->
            Candidate(
                shift = shift,
                score = cosine(observed, profile.rotatedBy(shift)),
            )
        }.sortedByDescending { it.score }

        val best = candidates[0]
        val second = candidates[1]
        /**
         * Example: best 0.85 and second 0.80 give margin 0.05, absolute 0.8, separation
         * (0.05-0.008)/0.085 ≈ 0.494, and six chords give 0.6, so confidence ≈ 0.24+0.287+0.072 ≈
         * 0.60.
         */
        val margin = (best.score - second.score).coerceAtLeast(0.0)
        val absolute = ((best.score - 0.69) / 0.20).coerceIn(0.0, 1.0)
        val separation = ((margin - 0.008) / 0.085).coerceIn(0.0, 1.0)
        val enoughChords = (chords.second / 10.0).coerceIn(0.0, 1.0)
        val confidence =
            (0.30 * absolute + 0.58 * separation + 0.12 * enoughChords)
                .coerceIn(0.0, 1.0)
        return Match(best.shift, best.score, second.score, confidence, chords.second)
    }

    /**
     * Exposes the chord-aware pitch-class profile used by [match].
     */
    internal fun referenceProfile(
        content: String,
        sourceTone: String,
        soundingOffset: Int = 0,
    ): DoubleArray? {
        val sourceRoot = ChordTransposer.rootOf(sourceTone) ?: return null
        val keyTemplate = (
            if (Regex("^[A-Ga-g][#b]?m(?!aj)", RegexOption.IGNORE_CASE).containsMatchIn(sourceTone.trim())) {
                MINOR_TEMPLATE
            } else MAJOR_TEMPLATE
            ).normalized()!!
        var profile = keyTemplate.rotatedBy(sourceRoot)
        val chords = chordProfile(content, soundingOffset)
        val chordProfile = chords.first.normalized()
        if (chordProfile != null && chords.second >= 3) {
            profile = DoubleArray(12) { i ->
                0.56 * profile[i] + 0.44 * chordProfile[i]
            }
        }
        // The blend already sums to one; normalizing again keeps the return shape the same as in
        // match.
        return profile.normalized()
    }

    /**
     * Builds a pitch-class profile from the chords in [content]: each chord's
     * root, third, fifth, seventh and bass note, shifted by [soundingOffset].
     * Returns the profile with the number of chords counted.
     */
    private fun chordProfile(
        content: String,
        soundingOffset: Int,
    ): Pair<DoubleArray, Int> {
        val profile = DoubleArray(12)
        var count = 0
        for (range in ChordTextParser.findChordRanges(content)) {
            // Chords rejected by the regex or by ChordTransposer are skipped and are not counted.
            val match = chordRegex.matchEntire(range.chord) ?: continue
            val chordRoot = ChordTransposer.rootOf(range.chord) ?: continue
            count += 1
            // Group 3 is the suffix after the root and accidental, such as m7 in Am7/G, and groups
            // 4 and 5 are the bass letter and accidental.
            val quality = match.groupValues[3].lowercase()
            val root = mod12(chordRoot + soundingOffset)
            profile[root] += 1.0

            val third: Int
            val fifth: Int
            // sus2 must be tested before sus, because "sus" also appears in "sus2".
            when {
                "dim" in quality || "°" in match.groupValues[3] -> {
                    third = 3
                    fifth = 6
                }
                "aug" in quality || "+" in match.groupValues[3] -> {
                    third = 4
                    fifth = 8
                }
                "sus2" in quality -> {
                    third = 2
                    fifth = 7
                }
                "sus" in quality -> {
                    third = 5
                    fifth = 7
                }
                quality.startsWith("m") && !quality.startsWith("maj") -> {
                    third = 3
                    fifth = 7
                }
                else -> {
                    third = 4
                    fifth = 7
                }
            }
            // Weights are root 1.0, fifth 0.42, third 0.34, seventh 0.17 and bass 0.24; Am7/G at
            // offset 0 adds A 1.0, C 0.34, E 0.42, and G 0.17 plus 0.24.
            profile[mod12(root + third)] += 0.34
            profile[mod12(root + fifth)] += 0.42

            // maj7 and 7M, or 7m after lowercasing, mean a major seventh (11); any other 7 in the
            // suffix means a minor seventh (10).
            when {
                "maj7" in quality || "7m" in quality ||
                    "7M" in match.groupValues[3] ->
                    profile[mod12(root + 11)] += 0.17
                match.groupValues[3].contains('7') ->
                    profile[mod12(root + 10)] += 0.17
            }
            val bass = match.groupValues[4]
            if (bass.isNotBlank()) {
                val bassRoot = ChordTransposer.rootOf(match.groupValues[4] + match.groupValues[5])
                if (bassRoot != null) profile[mod12(bassRoot + soundingOffset)] += 0.24
            }
        }
        return profile to count
    }

    /**
     * Missing bins read as 0 and negatives are clamped; returns null when the total is effectively
     * zero.
     */
    private fun DoubleArray.normalized(compress: Boolean = false): DoubleArray? {
        val out = DoubleArray(12)
        for (i in 0 until 12) {
            val value = getOrElse(i) { 0.0 }.coerceAtLeast(0.0)
            out[i] = if (compress) kotlin.math.sqrt(value) else value
        }
        val total = out.sum()
        if (total <= 1.0e-12) return null
        for (i in out.indices) out[i] /= total
        return out
    }

    /**
     * Index 0 moves to index semitones: with a shift of 9, out[9] = this[0].
     */
    private fun DoubleArray.rotatedBy(semitones: Int): DoubleArray =
        DoubleArray(12) { i -> this[mod12(i - semitones)] }

    private fun cosine(a: DoubleArray, b: DoubleArray): Double {
        var dot = 0.0
        var aa = 0.0
        var bb = 0.0
        for (i in 0 until 12) {
            dot += a[i] * b[i]
            aa += a[i] * a[i]
            bb += b[i] * b[i]
        }
        // The floor keeps an all-zero vector from dividing by zero, so the score becomes 0.
        return dot / sqrt((aa * bb).coerceAtLeast(1.0e-12))
    }

    /**
     * Adding 12 after % wraps negatives, so -3 becomes 9.
     */
    private fun mod12(value: Int): Int = ((value % 12) + 12) % 12

    private val chordRegex = Regex("^([A-G])([#b]?)([^/\\s]*)(?:/([A-G])([#b]?))?$")

    // Krumhansl-Kessler key profiles. They are rotated to the recorded tonic.
    private val MAJOR_TEMPLATE = doubleArrayOf(
        6.35, 2.23, 3.48, 2.33, 4.38, 4.09,
        2.52, 5.19, 2.39, 3.66, 2.29, 2.88,
    )
    private val MINOR_TEMPLATE = doubleArrayOf(
        6.33, 2.68, 3.52, 5.38, 2.60, 3.53,
        2.54, 4.75, 3.98, 2.69, 3.34, 3.17,
    )
}
