/*
 * Maps detected frequencies onto guitar strings, measuring distance in cents and folding octave
 * errors back into the string range.
 */
package br.com.lorvaren.audio

import kotlin.math.ln

object GuitarTuning {
    const val REFERENCE_A4_HZ = 440.0
    const val IN_TUNE_CENTS = 3.0  // tolerância para considerar afinado

    /**
     * Cents are 1200 times log2 of the ratio, so 440 against 220 gives 1200, and any non-positive
     * input gives 0.
     */
    fun centsBetween(frequencyHz: Double, targetHz: Double): Double {
        if (frequencyHz <= 0.0 || targetHz <= 0.0) return 0.0
        return ln(frequencyHz / targetHz) / ln(2.0) * 1200.0
    }

    fun nearestString(frequencyHz: Double): GuitarString? {
        if (frequencyHz !in 65.0..390.0) return null  // fora da faixa: sem corda-alvo
        return GuitarString.entries.minByOrNull { kotlin.math.abs(centsBetween(frequencyHz, it.frequencyHz)) }
    }

    /**
     * Checks the frequency and one octave below, keeping whichever candidate inside 65–390 Hz lies
     * closest to some string; if neither fits, the input is returned unchanged.
     */
    fun normalizeAutomaticPitch(frequencyHz: Double): Double {
        return listOf(frequencyHz, frequencyHz / 2.0)
            .filter { it in 65.0..390.0 }
            .minByOrNull { candidate -> nearestString(candidate)?.let { kotlin.math.abs(centsBetween(candidate, it.frequencyHz)) } ?: Double.MAX_VALUE }
            ?: frequencyHz
    }

    /**
     * Also tries one octave up, accepts candidates in a wider 60–420 Hz window and judges them
     * only against the chosen target.
     */
    fun normalizeForTarget(frequencyHz: Double, target: GuitarString): Double {
        return listOf(frequencyHz, frequencyHz / 2.0, frequencyHz * 2.0)
            .filter { it in 60.0..420.0 }
            .minByOrNull { kotlin.math.abs(centsBetween(it, target.frequencyHz)) }
            ?: frequencyHz
    }
}
