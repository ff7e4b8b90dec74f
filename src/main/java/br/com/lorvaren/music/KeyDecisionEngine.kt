/*
 * Chooses a semitone shift by matching a global key estimate and several window estimates against
 * a source tone, then letting the windows vote. Windows that pass the score and margin floors are
 * weighted and grouped by shift, and the heaviest group wins. Its confidence blends how strongly
 * the windows agree, agreement with the global match, and how the shifted tonic relates to the
 * global root. When no window passes, the global match alone is used with reduced confidence.
 */
package br.com.lorvaren.music

import kotlin.math.abs

object KeyDecisionEngine {

    data class Decision(
        val semitoneShift: Int,
        val confidence: Double,
        val supportingWindows: Int,
        val totalWindows: Int,
        val globalAgreement: Boolean
    )

    fun decide(
        content: String,
        sourceTone: String,
        soundingOffset: Int,
        globalEstimate: KeyEstimator.Estimate,
        independentWindows: List<KeyEstimator.Estimate>
    ): Decision? {
        if (sourceTone.isBlank()) return null

        val global = ReferenceKeyMatcher.match(content, sourceTone, globalEstimate.chroma, soundingOffset)
        val windowMatches = independentWindows.mapNotNull { window ->
            ReferenceKeyMatcher.match(content, sourceTone, window.chroma, soundingOffset)?.let { match ->
                val margin = (match.score - match.secondScore).coerceAtLeast(0.0)
                // Windows scoring under 0.62 or beating the runner-up by under 0.002 are dropped.
                // For score 0.77 and second 0.72 (margin 0.05), the weight is 0.5*0.46 + 0.2 +
                // 0.4545*0.24 ≈ 0.539 plus a tenth of the confidence.
                if (match.score < STRONG_SCORE_FLOOR || margin < STRONG_MARGIN_FLOOR) return@let null
                // Weight grows with how far the score clears the floor and with the margin over the runner-up
                WeightedMatch(
                    shift = match.semitoneShift,
                    weight = ((match.score - STRONG_SCORE_FLOOR) / 0.3).coerceIn(0.0, 1.0) * 0.46 + 0.2 +
                        (margin / 0.11).coerceIn(0.0, 1.0) * 0.24 +
                        (match.confidence * 0.1),
                    confidence = match.confidence
                )
            }
        }

        /**
         * The global-only fallback is scaled by 0.58. It reports zero supporting windows and sets
         * globalAgreement to true.
         */
        if (windowMatches.isEmpty()) {
            if (global == null) return null
            return Decision(
                semitoneShift = global.semitoneShift,
                confidence = (global.confidence * 0.58).coerceIn(0.0, 1.0),
                supportingWindows = 0,
                totalWindows = independentWindows.size,
                globalAgreement = true
            )
        }

        data class Bucket(
            var weight: Double = 0.0,
            var confidenceSum: Double = 0.0,
            var count: Int = 0
        )

        val buckets = mutableMapOf<Int, Bucket>()
        var totalWeight = 0.0
        windowMatches.forEach { match ->
            val bucket = buckets.getOrPut(match.shift) { Bucket() }
            bucket.weight += match.weight
            bucket.confidenceSum += match.confidence
            bucket.count++
            totalWeight += match.weight
        }
        if (totalWeight <= 0.0) return null

        /**
         * mutableMapOf keeps insertion order and the sort is stable, so on equal weights the shift
         * seen first wins.
         */
        val ranked = buckets.entries.sortedByDescending { it.value.weight }
        val winner = ranked.first()
        val secondWeight = ranked.getOrNull(1)?.value?.weight ?: 0.0
        /**
         * With a winner weight of 1.5, a runner-up of 0.5 and a total of 2.0, consensus is 0.75
         * and separation is 0.5.
         */
        val consensus = (winner.value.weight / totalWeight).coerceIn(0.0, 1.0)
        val separation = ((winner.value.weight - secondWeight) / totalWeight).coerceIn(0.0, 1.0)
        val windowConfidence = (winner.value.confidenceSum / winner.value.count.coerceAtLeast(1))
            .coerceIn(0.0, 1.0)
        /**
         * Support saturates once seven windows back the winning shift.
         */
        val supportRatio = (winner.value.count / 7.0).coerceIn(0.0, 1.0)
        val globalAgreement = global?.semitoneShift == winner.key
        /**
         * Agreement earns a base of 0.55, plus up to 0.45 as the global match's margin approaches
         * 0.10.
         */
        val globalScore = if (globalAgreement) {
            ((global!!.score - global.secondScore) / 0.10).coerceIn(0.0, 1.0) * 0.45 + 0.55
        } else {
            0.0
        }
        val tonic = ChordTransposer.shiftTone(sourceTone, winner.key)
        /**
         * The score is 1.0 when the shifted tonic's root equals the global root and 0.28 when they
         * are a fourth or fifth apart. Otherwise, or when the tonic or root cannot be resolved, it
         * is 0.
         */
        val tonalScore = tonic?.let { ChordTransposer.rootOf(it) }?.let { root ->
            when {
                root == globalEstimate.rootPitchClass -> 1.0
                pitchDistance(root, globalEstimate.rootPitchClass) == 5 ||
                    pitchDistance(root, globalEstimate.rootPitchClass) == 7 -> 0.28
                else -> 0.0
            }
        } ?: 0.0

        /**
         * The weights sum to 1.0, so consensus and separation dominate.
         */
        val confidence = (
            consensus * 0.52 +
                separation * 0.18 +
                windowConfidence * 0.10 +
                supportRatio * 0.10 +
                globalScore * 0.07 +
                tonalScore * 0.03
            ).coerceIn(0.0, 1.0)

        return Decision(
            semitoneShift = winner.key,
            confidence = confidence,
            supportingWindows = winner.value.count,
            totalWindows = independentWindows.size,
            globalAgreement = globalAgreement
        )
    }

    /**
     * Returns the shorter way around the 12 pitch classes. For 11 and 2, the direct distance is 9,
     * so the result is 3.
     */
    private fun pitchDistance(first: Int, second: Int): Int {
        val direct = abs(first - second) % 12
        return minOf(direct, 12 - direct)
    }

    private data class WeightedMatch(
        val shift: Int,
        val weight: Double,
        val confidence: Double
    )

    private const val STRONG_SCORE_FLOOR = 0.62
    private const val STRONG_MARGIN_FLOOR = 0.002
}
