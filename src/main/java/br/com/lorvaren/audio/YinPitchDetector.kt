/*
 * Estimates the fundamental frequency of 16-bit PCM frames with the YIN method and returns null
 * for any frame it rejects. detect decimates the frame, removes DC and gates on RMS. It then
 * builds the cumulative-mean-normalized difference over the lags for the configured frequency
 * range, picks a lag, refines it with a parabola and converts it to hertz. The samples and
 * difference arrays are instance state reused across calls, so one detector must not run detect
 * concurrently.
 */
package br.com.lorvaren.audio

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * YIN pitch detector for short voice frames.
 * The reused buffers keep repeated microphone callbacks allocation-light.
 */
class YinPitchDetector(
    private val sampleRate: Int,
    private val minFrequencyHz: Double = 65.0,
    private val maxFrequencyHz: Double = 390.0,
    private val threshold: Double = 0.13,
    private val downsampleFactor: Int = 2,
    private val minimumConfidence: Double = 0.55,
    private val minimumRms: Double = 0.0032
) {
    data class Result(
        val frequencyHz: Double,
        val confidence: Double,
        val rms: Double
    )

    /**
     * This array is reallocated only when the decimated frame length changes.
     */
    private var samples = DoubleArray(0)
    private var difference = DoubleArray(0)

    fun detect(input: ShortArray): Result? {
        if (input.size < 2048 || sampleRate <= 0) return null

        val step = downsampleFactor.coerceAtLeast(1)
        /**
         * This is plain decimation: every step-th sample is kept, with no filtering in between.
         */
        val frameSize = input.size / step
        if (samples.size != frameSize) samples = DoubleArray(frameSize)

        var mean = 0.0
        for (index in 0 until frameSize) {
            // Dividing by 32768 maps 16-bit samples into the range -1 to just under 1.
            val value = input[index * step] / 32768.0
            samples[index] = value
            mean += value
        }
        mean /= frameSize.toDouble()

        var energy = 0.0
        for (index in samples.indices) {
            samples[index] -= mean
            energy += samples[index] * samples[index]
        }
        val rms = sqrt(energy / frameSize.toDouble())
        if (rms < minimumRms) return null

        val sampleRateDown = sampleRate.toDouble() / step
        /**
         * At 16 kHz with a step of 2, the rate is 8 kHz, so lags run from 20 to 123. For a
         * 2048-sample input, which is 1024 after decimation, this leaves a 900-sample comparison
         * window.
         */
        val minTau = (sampleRateDown / maxFrequencyHz).toInt().coerceAtLeast(2)
        val maxTau = (sampleRateDown / minFrequencyHz).toInt().coerceAtMost(frameSize / 2 - 2)
        if (maxTau <= minTau) return null

        if (difference.size < maxTau + 2) difference = DoubleArray(maxTau + 2)
        /**
         * Every lag uses the same window length, which keeps the difference sums comparable.
         */
        val window = frameSize - maxTau - 1
        java.util.Arrays.fill(difference, 0, maxTau + 2, 0.0)
        for (tau in 1..maxTau) {
            var sum = 0.0
            for (index in 0 until window) {
                val delta = samples[index] - samples[index + tau]
                sum += delta * delta
            }
            difference[tau] = sum
        }

        difference[0] = 1.0
        var running = 0.0
        /**
         * Each difference is divided by the mean of the differences up to its lag, so values near
         * 0 mark strong periodicity. Lags where the running sum is still zero get 1.
         */
        for (tau in 1..maxTau) {
            running += difference[tau]
            difference[tau] = if (running <= 1e-12) 1.0 else difference[tau] * tau / running
        }

        var selectedTau = -1
        for (tau in minTau..maxTau) {
            if (difference[tau] < threshold) {
                selectedTau = tau
                // After the first lag under the threshold, the loop keeps going while values fall,
                // so it lands at the bottom of that dip.
                while (selectedTau + 1 <= maxTau && difference[selectedTau + 1] < difference[selectedTau]) {
                    selectedTau++
                }
                break
            }
        }

        /**
         * No lag crossed the threshold, so the global minimum is used instead. It is rejected if
         * it is above 0.34.
         */
        if (selectedTau < 0) {
            var best = Double.MAX_VALUE
            var bestTau = minTau
            for (tau in minTau..maxTau) {
                if (difference[tau] < best) {
                    best = difference[tau]
                    bestTau = tau
                }
            }
            selectedTau = bestTau
            if (best > 0.34) return null
        }

        val refinedTau = parabolicTau(selectedTau, minTau, maxTau)
        if (refinedTau <= 0.0) return null
        val frequency = sampleRateDown / refinedTau
        if (frequency !in minFrequencyHz..maxFrequencyHz) return null

        /**
         * Confidence is read at the integer lag, not at the refined one.
         */
        val confidence = (1.0 - difference[selectedTau]).coerceIn(0.0, 1.0)
        if (confidence < minimumConfidence) return null
        return Result(frequency, confidence, rms)
    }

    private fun parabolicTau(tau: Int, minTau: Int, maxTau: Int): Double {
        // Lags at either end of the range lack a neighbour on one side, so they stay unrefined.
        if (tau <= minTau || tau >= maxTau) return tau.toDouble()
        val left = difference[tau - 1]
        val center = difference[tau]
        val right = difference[tau + 1]
        val denominator = 2.0 * (2.0 * center - right - left)
        if (abs(denominator) < 1e-12) return tau.toDouble()
        // This is the vertex of the parabola through the three points, clamped to within one lag
        // either way.
        val offset = ((right - left) / denominator).coerceIn(-1.0, 1.0)
        return tau + offset
    }
}
