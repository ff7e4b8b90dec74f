/*
 * Estimates the musical key of a stream of 16-bit PCM audio. Each frame is screened for clipping,
 * silence and noise-like spectra, then windowed and transformed. Its spectral peaks are folded
 * into a tuning-corrected 12-bin chroma vector, which is added to a running weighted sum.
 * currentEstimate normalizes that sum and scores all 24 major and minor keys. The sum, frame count
 * and tuning persist across addFrame calls until reset, and no estimate is returned before five
 * frames have been accepted.
 */
package br.com.lorvaren.music

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Bin width is sampleRate / fftSize, e.g. 44100 / 16384 ≈ 2.69 Hz. fft needs fftSize to be a power
 * of two.
 */
class KeyEstimator(private val sampleRate: Int, private val fftSize: Int = 16384) {
    /**
     * chroma sums to 1, score and secondScore come from keyScore, and tuningCents is the smoothed
     * tuning offset times 100.
     */
    data class Estimate(
        val rootPitchClass: Int,
        val minor: Boolean,
        val confidence: Double,
        val score: Double,
        val secondScore: Double,
        val chroma: DoubleArray,
        val acceptedFrames: Int = 0,
        val tuningCents: Double = 0.0
    ) {
        /**
         * For example, root 9 with minor set gives "Am".
         */
        val toneName: String get() = ROOT_NAMES[rootPitchClass] + if (minor) "m" else ""
        companion object { internal val ROOT_NAMES = arrayOf("C", "C#", "D", "Eb", "E", "F", "F#", "G", "Ab", "A", "Bb", "B") }
    }

    /**
     * Running sum of per-frame normalized chroma, each multiplied by its frame weight; totalWeight
     * below is the sum of those weights.
     */
    private val accumulated = DoubleArray(12)
    private var acceptedFrames = 0
    private var totalWeight = 0.0
    /**
     * Smoothed offset of the audio from equal temperament in semitones; tuningReady marks whether
     * one measurement has been taken yet.
     */
    private var tuningSemitones = 0.0
    private var tuningReady = false

    companion object {
        // Krumhansl-Schmuckler é boa para música tonal clássica. Para arranjos populares,
        // também misturamos pistas como dominância da tônica, fundamental provável e
        // resíduo não diatônico.
        private val majorProfile = doubleArrayOf(6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88)
        /**
         * Both profiles are indexed from the tonic and are rotated to each root in keyScore.
         */
        private val minorProfile = doubleArrayOf(6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17)
        private val majorScale = intArrayOf(0, 2, 4, 5, 7, 9, 11)
        private val minorScale = intArrayOf(0, 2, 3, 5, 7, 8, 10)
    }

    /**
     * Also clears the tuning, so the next stream starts its own measurement.
     */
    fun reset() {
        accumulated.fill(0.0)
        acceptedFrames = 0
        totalWeight = 0.0
        tuningSemitones = 0.0
        tuningReady = false
    }

    /**
     * Only the first fftSize samples are read; length just gates short input. Every rejection path
     * returns the unchanged current estimate.
     */
    fun addFrame(samples: ShortArray, length: Int = samples.size): Estimate? {
        if (length < fftSize) return currentEstimate()
        val re = DoubleArray(fftSize)
        val im = DoubleArray(fftSize)
        var mean = 0.0
        var clipCount = 0
        for (i in 0 until fftSize) {
            val v = samples[i].toInt()
            mean += v / 32768.0
            if (kotlin.math.abs(v) >= 32200) clipCount++
        }
        mean /= fftSize
        val clipRatio = clipCount.toDouble() / fftSize
        // At the default size, 0.035 allows up to about 573 near-full-scale samples.
        if (clipRatio > 0.035) return currentEstimate() // descarta quadros com muita saturação

        var rms = 0.0
        for (i in 0 until fftSize) {
            val x = samples[i] / 32768.0 - mean
            rms += x * x
            // The mean is removed before the Hann window is applied, so a DC offset does not leak
            // into low bins.
            val hann = 0.5 - 0.5 * cos(2.0 * PI * i / (fftSize - 1))
            re[i] = x * hann
        }
        rms = sqrt(rms / fftSize)
        if (rms < 0.0032) return currentEstimate()

        fft(re, im)
        // Covers 55 to 2200 Hz; at 44100 Hz this gives bins 20 to 817.
        val minBin = max(2, (fftSize * 55.0 / sampleRate).toInt())
        val maxBin = min(fftSize / 2 - 2, (fftSize * 2200.0 / sampleRate).toInt())
        if (maxBin <= minBin) return currentEstimate()

        val magnitudes = DoubleArray(maxBin + 2)
        var maxMag = 0.0
        var energySum = 0.0
        var logSum = 0.0
        var bins = 0
        for (bin in minBin..maxBin) {
            val mag = sqrt(re[bin] * re[bin] + im[bin] * im[bin])
            magnitudes[bin] = mag
            if (mag > maxMag) maxMag = mag
            // Every third bin feeds the flatness measure, floored at 1e-12 so ln never sees zero.
            if (bin % 3 == 0) {
                val safe = mag.coerceAtLeast(1e-12)
                energySum += safe
                logSum += ln(safe)
                bins++
            }
        }
        if (maxMag <= 1e-8 || bins == 0) return currentEstimate()
        // planicidade espectral: média geométrica sobre média aritmética
        val flatness = exp(logSum / bins) / (energySum / bins).coerceAtLeast(1e-12)
        // Flatness near 1 means a noise-like spectrum, so such frames are dropped.
        if (flatness > 0.82) return currentEstimate()

        data class Peak(val frequency: Double, val magnitude: Double, val midi: Double)
        val peaks = ArrayList<Peak>(96)
        val peakThreshold = maxMag * 0.012
        // A peak must exceed its left neighbour and at least equal its right one, so a two-bin
        // flat top counts once. It must also reach 1.2% of the loudest bin.
        for (bin in minBin + 1 until maxBin) {
            val mag = magnitudes[bin]
            if (mag < peakThreshold || mag <= magnitudes[bin - 1] || mag < magnitudes[bin + 1]) continue
            // interpolação parabólica da posição do pico
            val alpha = magnitudes[bin - 1]
            val beta = mag
            val gamma = magnitudes[bin + 1]
            val denominator = alpha - 2.0 * beta + gamma
            // The vertex offset is clamped to half a bin, and the frequency is (bin + delta) *
            // sampleRate / fftSize.
            val delta = if (kotlin.math.abs(denominator) > 1e-12) ((alpha - gamma) * 0.5 / denominator).coerceIn(-0.5, 0.5) else 0.0
            val freq = (bin + delta) * sampleRate / fftSize
            if (freq <= 0.0) continue
            // MIDI pitch: 440 Hz maps to 69 and 880 Hz to 81.
            peaks += Peak(freq, mag, 69.0 + 12.0 * log2(freq / 440.0))
        }
        if (peaks.size < 2) return currentEstimate()

        // Tuning is the weighted mean deviation from the nearest semitone over the 36 strongest
        // peaks. Peaks off by more than 0.38 are skipped, and the result is NaN when none remain.
        val tuningError = peaks.sortedByDescending { it.magnitude }.take(36)
            .mapNotNull { peak ->
                val deviation = peak.midi - kotlin.math.round(peak.midi)
                if (kotlin.math.abs(deviation) <= 0.38) {
                    val weight = peak.magnitude.pow(0.55) / sqrt(peak.frequency.coerceAtLeast(55.0))
                    deviation * weight to weight
                } else null
            }.let { values ->
                val denominator = values.sumOf { it.second }
                if (denominator <= 0.0) null else values.sumOf { it.first } / denominator
            } ?: Double.NaN
        if (!tuningError.isNaN()) {
            val boundedError = tuningError.coerceIn(-0.30, 0.30)
            // The bound is ±30 cents. The first value is taken directly and later ones blend in at
            // 12%, e.g. 0.1 then 0.3 gives 0.124.
            tuningSemitones = if (tuningReady) tuningSemitones * 0.88 + boundedError * 0.12 else boundedError
            tuningReady = true
        }

        val chroma = DoubleArray(12)
        for (peak in peaks) {
            // With tuning 0.2, a peak at 69.2 lands exactly on 69.
            val tuned = peak.midi - tuningSemitones
            val nearest = kotlin.math.round(tuned).toInt()
            val loudness = peak.magnitude.pow(0.58) / peak.frequency.pow(0.24)
            // atenua picos que parecem harmônicos de uma fundamental mais grave
            var harmonicPenalty = 1.0
            // If a lower peak within tolerance of f/h, with at least 8% of this magnitude, exists
            // for h from 2 to 5, the smallest such h sets the penalty. For example, 440 Hz with a
            // peak at 220 Hz is scaled by 0.55.
            for (harmonic in 2..5) {
                val fundamental = peak.frequency / harmonic
                if (fundamental < 55.0) break
                val tolerance = max(2.5, fundamental * 0.012)
                if (peaks.any { it.frequency < peak.frequency && kotlin.math.abs(it.frequency - fundamental) <= tolerance && it.magnitude >= peak.magnitude * 0.08 }) {
                    harmonicPenalty = when (harmonic) { 2 -> 0.55; 3 -> 0.68; 4 -> 0.76; else -> 0.82 }
                    break
                }
            }
            val weight = loudness * harmonicPenalty
            // Gaussian spread with sigma 0.2 semitone. For tuned 60.4, bin 60 gets exp(-2) ≈ 0.135
            // and bin 61 gets exp(-4.5) ≈ 0.011.
            for (offset in -1..1) {
                val distance = tuned - (nearest + offset)
                chroma[mod12(nearest + offset)] += exp(-(distance * distance) / (2 * 0.2 * 0.2)) * weight
            }
        }
        val chromaSum = chroma.sum()
        if (chromaSum <= 1e-10) return currentEstimate()
        for (i in chroma.indices) chroma[i] /= chromaSum
        // A uniform chroma gives 0 and a single pitch class gives 1.
        val tonalConfidence = (1.0 - normalizedEntropy(chroma)).coerceIn(0.0, 1.0)
        if (tonalConfidence < 0.010) return currentEstimate()

        // For example, rms 0.05 gives 0.7. The product of the four factors ranges from about 0.02
        // to 2.79.
        val loudnessWeight = (rms * 14.0).coerceIn(0.30, 1.80)
        val clarityWeight = ((tonalConfidence * 3.2) + 0.55).coerceIn(0.55, 1.55)
        val tonalityWeight = (1.0 - flatness).coerceIn(0.35, 1.0)
        val clippingWeight = (1.0 - clipRatio * 18.0).coerceIn(0.35, 1.0)
        val frameWeight = loudnessWeight * clarityWeight * tonalityWeight * clippingWeight
        for (i in 0 until 12) accumulated[i] += chroma[i] * frameWeight
        totalWeight += frameWeight
        acceptedFrames++
        return currentEstimate()
    }

    /**
     * Rebuilds the result from the accumulators on every call without changing them.
     */
    fun currentEstimate(): Estimate? {
        if (acceptedFrames < 5 || totalWeight <= 0.0) return null
        val chroma = DoubleArray(12) { accumulated[it] / totalWeight }
        val normalizer = chroma.sum().coerceAtLeast(1e-12)
        for (i in chroma.indices) chroma[i] /= normalizer

        data class Candidate(val root: Int, val minor: Boolean, val score: Double)
        val candidates = ArrayList<Candidate>(24)
        for (root in 0 until 12) {
            candidates += Candidate(root, false, keyScore(chroma, root, false))
            candidates += Candidate(root, true, keyScore(chroma, root, true))
        }
        // The sort is stable, so ties keep insertion order: ascending root, with major before
        // minor.
        val ranked = candidates.sortedByDescending { it.score }
        val best = ranked[0]
        val second = ranked[1]
        val margin = (best.score - second.score).coerceAtLeast(0.0)
        // A margin of 0.05 gives 0.65.
        val marginConfidence = (margin * 13.0).coerceIn(0.0, 1.0)
        // Saturates at 58 accepted frames.
        val amountConfidence = (acceptedFrames / 58.0).coerceIn(0.0, 1.0)
        // Maps a best score of 0.70 to 0 and 0.88 to 1.
        val absoluteScoreConfidence = ((best.score - 0.70) / 0.18).coerceIn(0.0, 1.0)
        val concentrationConfidence = ((1.0 - normalizedEntropy(chroma)) * 2.4).coerceIn(0.0, 1.0)
        // The blend weights sum to 1.0.
        val confidence = (marginConfidence * 0.52 + amountConfidence * 0.20 + absoluteScoreConfidence * 0.18 + concentrationConfidence * 0.10).coerceIn(0.0, 1.0)
        return Estimate(best.root, best.minor, confidence, best.score, second.score, chroma, acceptedFrames, tuningSemitones * 100.0)
    }

    /**
     * The profile cosine dominates, with bonuses for mass on scale tones, the tonic triad and
     * dominant tones. For G major the triad terms read G, B and D, and the dominant terms read D,
     * F# and A.
     */
    private fun keyScore(chroma: DoubleArray, root: Int, minor: Boolean): Double {
        val template = rotate(if (minor) minorProfile else majorProfile, root)
        val krumhansl = cosineScore(chroma, template)
        val scale = if (minor) minorScale else majorScale
        var diatonic = 0.0
        for (degree in scale) diatonic += chroma[mod12(root + degree)]
        val thirdOffset = if (minor) 3 else 4
        val tonal = chroma[root] * 0.46 + chroma[mod12(root + thirdOffset)] * 0.29 + chroma[mod12(root + 7)] * 0.25
        val dominant = chroma[mod12(root + 7)] * 0.55 + chroma[mod12(root + 11)] * 0.20 + chroma[mod12(root + 2)] * 0.25
        // Chroma mass outside the seven scale degrees.
        val outsideScale = (1.0 - diatonic).coerceAtLeast(0.0)
        return krumhansl * 0.72 + diatonic * 0.15 + tonal * 0.11 + dominant * 0.04 - outsideScale * 0.035
    }

    private fun normalizedEntropy(values: DoubleArray): Double {
        var entropy = 0.0
        for (v in values) if (v > 1e-12) entropy -= v * ln(v)
        // Dividing by ln 12 puts the result between 0 (one class) and 1 (uniform).
        return (entropy / ln(12.0)).coerceIn(0.0, 1.0)
    }

    /**
     * result[i] = values[i - amount], so the tonic weight lands at the root, e.g. amount 2 puts
     * values[0] at index 2.
     */
    private fun rotate(values: DoubleArray, amount: Int): DoubleArray = DoubleArray(12) { values[mod12(it - amount)] }

    private fun cosineScore(a: DoubleArray, b: DoubleArray): Double {
        var dot = 0.0; var aa = 0.0; var bb = 0.0
        for (i in 0 until 12) { dot += a[i] * b[i]; aa += a[i] * a[i]; bb += b[i] * b[i] }
        // The floor avoids division by zero for an all-zero vector.
        return dot / kotlin.math.sqrt((aa * bb).coerceAtLeast(1e-12))
    }

    /**
     * Maps negative values into range, e.g. -1 gives 11.
     */
    private fun mod12(value: Int): Int = ((value % 12) + 12) % 12
    private fun log2(value: Double): Double = ln(value) / ln(2.0)

    /**
     * In-place iterative radix-2 forward transform, unnormalized. A bit-reversal permutation comes
     * first, then butterfly passes with doubling span.
     */
    internal fun fft(real: DoubleArray, imaginary: DoubleArray) {
        val n = real.size
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            // Increments j in bit-reversed order, so each index pair is swapped exactly once.
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) {
                var t = real[i]; real[i] = real[j]; real[j] = t
                t = imaginary[i]; imaginary[i] = imaginary[j]; imaginary[j] = t
            }
        }
        var length = 2
        while (length <= n) {
            val angle = -2.0 * PI / length
            val wLenRe = cos(angle)
            val wLenIm = sin(angle)
            for (offset in 0 until n step length) {
                var wRe = 1.0
                var wIm = 0.0
                val half = length / 2
                for (k in 0 until half) {
                    val ar = real[offset + k]
                    val ai = imaginary[offset + k]
                    val br = real[offset + k + half]
                    val bi = imaginary[offset + k + half]
                    val vr = br * wRe - bi * wIm
                    val vi = br * wIm + bi * wRe
                    real[offset + k] = ar + vr
                    imaginary[offset + k] = ai + vi
                    real[offset + k + half] = ar - vr
                    imaginary[offset + k + half] = ai - vi
                    // Advances the twiddle factor by multiplying it by the unit root for this
                    // span.
                    val nextRe = wRe * wLenRe - wIm * wLenIm
                    wIm = wRe * wLenIm + wIm * wLenRe
                    wRe = nextRe
                }
            }
            length = length shl 1
        }
    }
}
