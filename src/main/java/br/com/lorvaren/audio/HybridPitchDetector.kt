/*
 * Turns one block of 16-bit PCM into a single pitch estimate, or null when the block is treated as
 * unvoiced. The block's RMS first goes to an adaptive gate, which can skip analysis. A YIN
 * detector and an optional neural detector both run on the block, and VoicePitchFusion merges
 * their results. Each outcome is reported back to the gate as voiced or unvoiced before returning.
 */
package br.com.lorvaren.audio

import android.content.Context

class HybridPitchDetector(
    context: Context,
    private val minFrequencyHz: Double,
    private val maxFrequencyHz: Double,
) : AutoCloseable {
    data class Result(
        val frequencyHz: Double,
        val confidence: Double,
        val rms: Double,
        val neuralBacked: Boolean,
    )

    private var yin: YinPitchDetector? = null
    private var yinRate = 0
    /**
     * If the neural model cannot be built, this stays null and fusion only gets the YIN result.
     */
    private val neural = runCatching { SwiftF0PitchDetector(context) }.getOrNull()
    private val gate = AdaptiveVoiceGate()

    fun detect(input: ShortArray, sampleRate: Int): Result? {
        val rms = rms(input)
        if (!gate.shouldAnalyze(rms)) {
            gate.markUnvoiced(rms)
            return null
        }
        // The YIN detector depends on the sample rate, so it is created lazily and rebuilt
        // whenever the rate changes between calls.
        if (yin == null || yinRate != sampleRate) {
            yinRate = sampleRate
            yin = YinPitchDetector(sampleRate, minFrequencyHz, maxFrequencyHz, 0.18, 2, 0.5)
        }
        val yinResult = yin?.detect(input)
        val neuralResult = neural?.detect(input, sampleRate, minFrequencyHz, maxFrequencyHz)
        val fused = VoicePitchFusion.fuse(neuralResult, yinResult, rms)
        if (fused == null) {
            gate.markUnvoiced(rms)
            return null
        }
        gate.markVoiced(rms)
        return Result(fused.frequencyHz, fused.confidence, fused.rms, fused.neuralBacked)
    }

    override fun close() {
        neural?.close()
    }

    private fun rms(input: ShortArray): Double {
        if (input.isEmpty()) return 0.0
        var sum = 0.0
        for (sample in input) {
            // Scales each sample to the range [-1, 1), so full-scale sine input gives an RMS near
            // 0.707.
            val value = sample / 32768.0
            sum += value * value
        }
        return kotlin.math.sqrt(sum / input.size)
    }
}
