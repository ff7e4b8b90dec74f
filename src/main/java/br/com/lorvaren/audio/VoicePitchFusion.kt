/*
 * Merges optional neural and YIN pitch estimates for one frame into a single observation. It
 * returns null when there are no estimates, or when the two disagree and neither is confident
 * enough. A lone estimate passes through with its confidence scaled down, the YIN one more
 * heavily. Two estimates within 0.55 semitones are blended in log frequency. Otherwise the neural
 * estimate wins if it is confident enough, then YIN.
 */
package br.com.lorvaren.audio

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln

object VoicePitchFusion {
    fun fuse(
        neural: SwiftF0PitchDetector.Result?,
        yin: YinPitchDetector.Result?,
        rms: Double
    ): VoicePitchObservation? {
        if (neural == null && yin == null) return null
        if (neural != null && yin == null) {
            return VoicePitchObservation(
                frequencyHz = neural.frequencyHz,
                confidence = (neural.confidence * 0.94).coerceIn(0.0, 1.0),
                rms = rms,
                neuralBacked = true
            )
        }
        if (neural == null && yin != null) {
            return VoicePitchObservation(
                frequencyHz = yin.frequencyHz,
                confidence = (yin.confidence * 0.82).coerceIn(0.0, 1.0),
                rms = rms,
                neuralBacked = false
            )
        }

        // Both are non-null here because of the branches above, and these calls let the compiler
        // treat them that way.
        requireNotNull(neural)
        requireNotNull(yin)
        // For example, 220 Hz and 226 Hz are about 0.47 semitones apart, so they are blended with
        // an agreement of about 0.15.
        val distance = semitoneDistance(neural.frequencyHz, yin.frequencyHz)
        return if (distance <= 0.55) {
            val neuralWeight = 0.55 + neural.confidence * 0.85
            val classicWeight = 0.35 + yin.confidence * 0.55
            // Weighting logarithms instead of hertz keeps the blend symmetric in musical interval,
            // and the neural estimate always gets the larger base weight.
            val frequency = geometricMean(neural.frequencyHz, neuralWeight, yin.frequencyHz, classicWeight)
            val agreement = (1.0 - distance / 0.55).coerceIn(0.0, 1.0)
            val confidence = (
                neural.confidence * 0.56 +
                    yin.confidence * 0.24 +
                    agreement * 0.20
                ).coerceIn(0.0, 1.0)
            VoicePitchObservation(frequency, confidence, rms, neuralBacked = true)
        } else if (neural.confidence >= 0.62) {
            VoicePitchObservation(
                frequencyHz = neural.frequencyHz,
                confidence = (neural.confidence * 0.93).coerceIn(0.0, 1.0),
                rms = rms,
                neuralBacked = true
            )
        } else if (yin.confidence >= 0.78) {
            VoicePitchObservation(
                frequencyHz = yin.frequencyHz,
                confidence = (yin.confidence * 0.78).coerceIn(0.0, 1.0),
                rms = rms,
                neuralBacked = false
            )
        } else {
            null
        }
    }

    /**
     * Gives the absolute interval in semitones, which is twelve times the base-2 log of the ratio.
     * Both frequencies must be positive.
     */
    private fun semitoneDistance(a: Double, b: Double): Double =
        abs(12.0 * (ln(a / b) / ln(2.0)))

    private fun geometricMean(
        a: Double,
        weightA: Double,
        b: Double,
        weightB: Double
    ): Double {
        val logMean = (ln(a) * weightA + ln(b) * weightB) / (weightA + weightB)
        return exp(logMean)
    }
}
