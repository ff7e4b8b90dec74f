/*
 * Converts float audio to another sample rate, 16 kHz by default, using a Hann-windowed sinc
 * low-pass filter evaluated at each output position. Each output sample is a normalized weighted
 * sum of up to 17 nearby input samples, and nothing is kept between calls.
 */
package br.com.lorvaren.audio

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

object VoiceAudioResampler {
    fun resample(input: FloatArray, sourceRate: Int, targetRate: Int = 16_000): FloatArray {
        if (input.isEmpty() || sourceRate <= 0 || targetRate <= 0) return FloatArray(0)
        if (sourceRate == targetRate) return input.copyOf()

        val ratio = sourceRate.toDouble() / targetRate.toDouble()
        // Converting 48 kHz to 16 kHz gives a ratio of 3, so 4800 inputs become 1600 outputs. The
        // floor of 1 stops very short inputs from producing an empty array.
        val outputLength = maxOf(1, (input.size / ratio).toInt())
        val output = FloatArray(outputLength)
        val cutoff = minOf(1.0, targetRate.toDouble() / sourceRate.toDouble()) * 0.92

        for (outputIndex in 0 until outputLength) {
            val sourcePosition = outputIndex * ratio
            val center = sourcePosition.toInt()
            var weightedSum = 0.0
            var filterSum = 0.0
            for (offset in -HALF_TAPS..HALF_TAPS) {
                val sourceIndex = center + offset
                if (sourceIndex !in input.indices) continue
                val distance = sourcePosition - sourceIndex
                // Hann taper across the 17 taps: it is zero at offsets -8 and +8 and one at offset
                // 0.
                val window = 0.5 - 0.5 * cos(2.0 * Math.PI * (offset + HALF_TAPS) / (2.0 * HALF_TAPS))
                val weight = sinc(distance * cutoff) * cutoff * window
                weightedSum += input[sourceIndex] * weight
                filterSum += weight
            }
            // Dividing by the summed weights keeps unity gain even when some taps fall past either
            // end of the input.
            output[outputIndex] = if (abs(filterSum) > 1e-9) {
                (weightedSum / filterSum).toFloat()
            } else {
                0f
            }
        }
        return output
    }

    private fun sinc(value: Double): Double {
        if (abs(value) < 1e-9) return 1.0
        val scaled = PI * value
        return sin(scaled) / scaled
    }

    private const val HALF_TAPS = 8
}
