/*
 * Each analyze call uses only the first 8,192 samples of a 16-bit PCM frame and reuses the re and
 * im buffers, so calls on one instance must not overlap. The Hann window and the 36 templates are
 * built once per instance.
 */
package br.com.lorvaren.audio

import br.com.lorvaren.music.KeyEstimator
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Names the chord in one audio frame: spectrum (KeyEstimator's FFT) -> 12-bin chroma from the
 * spectral peaks -> the major, minor or dominant-seventh template closest to it.
 */
class ChordRecognizerEngine(private val sampleRate: Int) {
    data class Result(val chord: String, val confidence: Double)

    private val fftSize = 8192
    // Only KeyEstimator's FFT is used here; its key estimate is not.
    private val spectrum = KeyEstimator(sampleRate, fftSize)
    private val window = DoubleArray(fftSize) { 0.5 - 0.5 * cos(2.0 * PI * it / (fftSize - 1)) }
    private val re = DoubleArray(fftSize)
    private val im = DoubleArray(fftSize)

    private class Template(val root: Int, val suffix: String, val pitchClasses: List<Int>)

    // Suffixes as the cifras write them; the root names are those the key detectors show.
    private val templates = (0 until 12).flatMap { root ->
        listOf("" to listOf(0, 4, 7), "m" to listOf(0, 3, 7), "7" to listOf(0, 4, 7, 10)).map { (suffix, intervals) ->
            Template(root, suffix, intervals.map { (root + it) % 12 })
        }
    }

    /** Returns null for silence, a frame shorter than 8,192 samples, or no clear chord. */
    fun analyze(samples: ShortArray): Result? {
        if (samples.size < fftSize) return null
        // The mean is removed first, so a DC offset adds neither energy nor low-bin magnitude.
        val mean = (0 until fftSize).sumOf { samples[it] / 32768.0 } / fftSize
        var energy = 0.0
        for (i in 0 until fftSize) {
            val x = samples[i] / 32768.0 - mean
            energy += x * x
            re[i] = x * window[i]
            im[i] = 0.0
        }
        // Same silence floor as KeyEstimator: about -50 dBFS.
        if (sqrt(energy / fftSize) < 0.0032) return null
        spectrum.fft(re, im)

        // 65–2100 Hz holds the roots of guitar and piano chords and their first harmonics.
        val minBin = max(2, (fftSize * 65.0 / sampleRate).toInt())
        val maxBin = min(fftSize / 2 - 2, (fftSize * 2100.0 / sampleRate).toInt())
        // Sized maxBin + 2 so magnitudes[maxBin + 1] exists for the peak test; bins below minBin −
        // 1 stay zero.
        val magnitudes = DoubleArray(maxBin + 2) { bin -> if (bin >= minBin - 1) sqrt(re[bin] * re[bin] + im[bin] * im[bin]) else 0.0 }
        val peakThreshold = magnitudes.max() * 0.02

        // Each spectral peak adds its compressed magnitude to the pitch class nearest its
        // parabolically refined frequency.
        val chroma = DoubleArray(12)
        for (bin in minBin..maxBin) {
            val mag = magnitudes[bin]
            // A peak must beat its left neighbour and at least equal its right one, so a two-bin
            // plateau counts once, at its lower bin.
            if (mag < peakThreshold || mag <= magnitudes[bin - 1] || mag < magnitudes[bin + 1]) continue
            val denominator = magnitudes[bin - 1] - 2.0 * mag + magnitudes[bin + 1]
            val delta = if (denominator != 0.0) ((magnitudes[bin - 1] - magnitudes[bin + 1]) * 0.5 / denominator).coerceIn(-0.5, 0.5) else 0.0
            val frequency = (bin + delta) * sampleRate / fftSize
            // For example 110 Hz gives 69 + 12 × log2(0.25) = 45, and floorMod(45, 12) = 9, the
            // pitch class of A.
            val midi = (69.0 + 12.0 * ln(frequency / 440.0) / ln(2.0)).roundToInt()
            // The 0.6 power compresses magnitudes so one loud partial cannot outweigh the rest.
            chroma[Math.floorMod(midi, 12)] += mag.pow(0.6)
        }
        val norm = sqrt(chroma.sumOf { it * it })
        if (norm <= 0.0) return null

        // Cosine between the chroma and each template; a dominant seventh only beats its triad
        // when the seventh is clearly present.
        val scored = templates.map { template -> template to template.pitchClasses.sumOf { chroma[it] } / (norm * sqrt(template.pitchClasses.size.toDouble())) }
        val (best, score) = scored.maxBy { it.second }
        // The runner-up is the best chord other than the winner's own triad or seventh, so C
        // against C7 does not count as doubt, but C against Cm or Am does.
        val runnerUp = scored.filter { (template, _) -> template.root != best.root || (template.suffix == "m") != (best.suffix == "m") }.maxOf { it.second }
        val margin = score - runnerUp
        if (score < 0.75 || margin < 0.05) return null
        // A score of 0.9 with a 0.15 margin gives 0.9 × 0.5 = 0.45; a margin of 0.3 or more with a
        // perfect score reaches 1.
        val confidence = (score * (margin / 0.3)).coerceIn(0.0, 1.0)
        return Result(KeyEstimator.Estimate.ROOT_NAMES[best.root] + best.suffix, confidence)
    }
}
