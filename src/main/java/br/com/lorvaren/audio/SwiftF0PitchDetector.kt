/*
 * Estimates the pitch of an audio block with an ONNX model loaded from the app assets. detect
 * converts 16-bit PCM to floats, rejects near-silent blocks, resamples to 16 kHz, boosts quiet
 * signals and runs the model with the audio and the frequency bounds as inputs. summarize reduces
 * the model's per-frame pitch and confidence series to a confidence-weighted median pitch and a
 * score. The session is created once in the constructor and is released only by close.
 */
package br.com.lorvaren.audio

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession

import android.content.Context

import java.nio.FloatBuffer

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class SwiftF0PitchDetector(context: Context) : AutoCloseable {
    data class Result(
        val frequencyHz: Double,
        val confidence: Double,
        val rms: Double,
    )

    private val environment = OrtEnvironment.getEnvironment()
    /**
     * The whole model file is read into memory, and the session uses one inter-op thread and two
     * intra-op threads. The options object is closed right after the session is created.
     */
    private val session: OrtSession = run {
        val modelBytes = context.assets.open(MODEL_ASSET).use { stream -> stream.readBytes() }
        val options = OrtSession.SessionOptions()
        options.setInterOpNumThreads(1)
        options.setIntraOpNumThreads(2)
        options.use { environment.createSession(modelBytes, it) }
    }

    fun detect(
        input: ShortArray,
        sampleRate: Int,
        minFrequencyHz: Double = 70.0,
        maxFrequencyHz: Double = 1_100.0,
    ): Result? {
        if (input.isEmpty() || sampleRate <= 0) return null
        val floatInput = FloatArray(input.size)
        var energy = 0.0
        var peak = 0.0
        for (index in input.indices) {
            val sample = input[index] / 32768.0
            floatInput[index] = sample.toFloat()
            energy += sample * sample
            peak = maxOf(peak, abs(sample))
        }
        val rms = sqrt(energy / input.size)
        // Blocks this quiet are treated as silence before any resampling or inference runs.
        if (rms < 0.0015 || peak < 0.002) return null
        val modelInput = VoiceAudioResampler.resample(floatInput, sampleRate, TARGET_RATE).let { samples ->
            if (samples.size < 1024) return null
            if (peak >= 0.0178) samples
            else {
                // Quiet audio is amplified and clipped to [-1, 1]. For example, a peak of 0.01
                // gives min(6, 18) = 6, so every sample is multiplied by 6.
                val gain = min(6.0, 0.18 / peak).toFloat()
                FloatArray(samples.size) { (samples[it] * gain).coerceIn(-1f, 1f) }
            }
        }
        return try {
            // The audio tensor has shape [1, N]. Nested use blocks close fmax, fmin and the audio
            // tensor in reverse order, even when run throws.
            OnnxTensor.createTensor(environment, FloatBuffer.wrap(modelInput), longArrayOf(1, modelInput.size.toLong())).use { audio ->
                OnnxTensor.createTensor(environment, minFrequencyHz.toFloat()).use { fmin ->
                    OnnxTensor.createTensor(environment, maxFrequencyHz.toFloat()).use { fmax ->
                        val outputs = session.run(
                            mapOf("audio" to audio, "fmin" to fmin, "fmax" to fmax),
                            setOf("pitch", "confidence"),
                        )
                        outputs.use { result ->
                            summarize(result, rms, minFrequencyHz, maxFrequencyHz)
                        }
                    }
                }
            }
        } catch (error: OrtException) {
            null
        } catch (error: IllegalArgumentException) {
            null
        } catch (error: IllegalStateException) {
            null
        }
    }

    private fun summarize(
        outputs: OrtSession.Result,
        rms: Double,
        minFrequencyHz: Double,
        maxFrequencyHz: Double,
    ): Result? {
        // A missing output, or one that is not a tensor, yields no result.
        val pitch = outputs.get("pitch").orElse(null) as? OnnxTensor ?: return null
        val confidence = outputs.get("confidence").orElse(null) as? OnnxTensor ?: return null
        val pitchValues = pitch.readFloatSeries()
        val confidenceValues = confidence.readFloatSeries()
        val count = min(pitchValues.size, confidenceValues.size)
        if (count == 0) return null

        // Com quadros suficientes, usa apenas o terço central da série.
        val start = if (count >= 9) count / 3 else 0
        // For count 12 this gives frames 4 to 7. For count 5 it uses all frames, and the max keeps
        // at least one frame in range.
        val end = max(start + 1, count - start)
        val samples = ArrayList<Pair<Double, Double>>()
        for (index in start until end) {
            val hz = pitchValues[index].toDouble()
            val conf = confidenceValues[index].toDouble()
            if (conf >= MIN_VOICING_CONFIDENCE && hz in minFrequencyHz..maxFrequencyHz) {
                // Pitches are converted to MIDI so the median is taken on a semitone scale. For
                // example, 220 Hz becomes 57.
                samples.add(hzToMidi(hz) to conf)
            }
        }
        if (samples.isEmpty()) return null
        val midi = weightedMedian(samples)
        // Each confidence is weighted by itself, so confident frames pull the average up. For
        // confidences 0.6 and 1.0 it gives 1.36 / 1.6 = 0.85.
        val confidenceAverage = samples.sumOf { it.second * it.second } / samples.sumOf { it.second }.coerceAtLeast(1e-9)
        val voicedRatio = samples.size.toDouble() / (end - start)
        // A low share of accepted frames costs at most 18 percent. An average of 0.9 with ratio
        // 0.5 scores 0.9 × 0.91 = 0.819.
        val score = (confidenceAverage * (0.82 + 0.18 * voicedRatio.coerceIn(0.0, 1.0))).coerceIn(0.0, 1.0)
        return Result(midiToHz(midi), score, rms)
    }

    private fun OnnxTensor.readFloatSeries(): FloatArray {
        val direct = floatBuffer
        if (direct != null) {
            // Reads from a duplicate so the tensor buffer's own position is left unchanged.
            val copy = direct.duplicate()
            return FloatArray(copy.remaining()).also { copy.get(it) }
        }
        val values = ArrayList<Float>()
        // When no float buffer is available, the tensor's value is flattened depth-first into a
        // list of floats.
        flattenNumbers(value, values)
        return values.toFloatArray()
    }

    private fun flattenNumbers(value: Any?, target: MutableList<Float>) {
        when (value) {
            null -> Unit
            is FloatArray -> value.forEach { target.add(it) }
            is DoubleArray -> value.forEach { target.add(it.toFloat()) }
            is IntArray -> value.forEach { target.add(it.toFloat()) }
            is LongArray -> value.forEach { target.add(it.toFloat()) }
            is Array<*> -> value.forEach { flattenNumbers(it, target) }
            is Number -> target.add(value.toFloat())
            else -> Unit
        }
    }

    /**
     * Returns the first sorted value at which the running weight reaches half the total. For (60,
     * 0.5), (62, 0.9) and (64, 0.6) the total is 2.0, the running sums are 0.5 and then 1.4, so
     * the result is 62.
     */
    private fun weightedMedian(values: List<Pair<Double, Double>>): Double {
        val sorted = values.sortedBy { it.first }
        val half = sorted.sumOf { it.second } * 0.5
        var cumulative = 0.0
        for ((value, weight) in sorted) {
            cumulative += weight
            if (cumulative >= half) return value
        }
        return sorted.last().first
    }

    private fun hzToMidi(frequency: Double): Double = ln(frequency / 440.0) / ln(2.0) * 12.0 + 69.0
    private fun midiToHz(midi: Double): Double = 440.0 * 2.0.pow((midi - 69.0) / 12.0)

    override fun close() {
        session.close()
    }

    companion object {
        private const val MODEL_ASSET = "swift_f0_model.onnx"
        private const val TARGET_RATE = 16_000
        private const val MIN_VOICING_CONFIDENCE = 0.50
    }
}
