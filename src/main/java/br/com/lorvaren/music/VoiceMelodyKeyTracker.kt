/*
 * Estimates the key of a sung melody, in the single mode fixed at construction, from a stream of
 * pitch frames. addPitch filters each frame, converts it to MIDI, subtracts a tuning offset
 * learned from recent residuals and undoes likely octave slips. It then spreads the frame into
 * rawEvidence and groups frames into notes; committed notes feed noteEvidence and anchorEvidence.
 * candidates() combines all three, scores each of the 12 roots and returns them ranked with a
 * confidence. All state persists across calls until reset(), and finish() flushes the pending
 * note.
 */
package br.com.lorvaren.music

import java.util.ArrayDeque
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Estimador de tonalidade para voz cantada.
 *
 * O algoritmo:
 * 1. ancora cada frame no MIDI atual e corrige saltos de oitava improváveis;
 * 2. estima o desvio de afinação a partir dos resíduos recentes em relação ao semitom mais próximo;
 * 3. agrupa frames próximos no tempo e na altura em notas;
 * 4. distribui a evidência dessas notas, ponderada pela duração, em classes de altura;
 * 5. acumula evidência global e rotaciona o perfil de Temperley para cada tônica;
 * 6. escolhe a tônica para o modo configurado.
 */
class VoiceMelodyKeyTracker(
    private val minorMode: Boolean,
) {
    /**
     * confidence is the overall estimate scaled by how far this root's score trails the best one;
     * observations is the accepted-frame count when it was built.
     */
    data class Candidate(
        val rootPitchClass: Int,
        val minor: Boolean,
        val confidence: Double,
        val score: Double,
        val observations: Int,
    ) {
        /**
         * For example, root 9 with minor set gives "Am".
         */
        val toneName: String get() = ROOT_NAMES[rootPitchClass] + if (minor) "m" else ""

        companion object {
            private val ROOT_NAMES = arrayOf("C", "C#", "D", "Eb", "E", "F", "F#", "G", "Ab", "A", "Bb", "B")
        }
    }

    /**
     * Accumulates consecutive frames of one sung note; anchorMidi is what later frames are
     * compared against, both for joining and for octave correction.
     */
    private data class NoteState(
        var startSeconds: Double,
        var lastSeconds: Double,
        var anchorMidi: Double,
        var weightedMidiSum: Double,
        var confidenceSum: Double,
        var rmsSum: Double,
        var sampleCount: Int,
    ) {
        /**
         * Confidence-weighted mean pitch; the floor only guards against division by zero.
         */
        val averageMidi: Double get() = weightedMidiSum / confidenceSum.coerceAtLeast(1e-9)
        val averageConfidence: Double get() = confidenceSum / sampleCount.coerceAtLeast(1)
        val averageRms: Double get() = rmsSum / sampleCount.coerceAtLeast(1)
        val durationSeconds: Double get() = (lastSeconds - startSeconds).coerceAtLeast(0.0)
    }

    /**
     * Per-frame evidence, kept separate from note-level evidence so that short unstable frames
     * still count but with a small weight.
     */
    private val rawEvidence = DoubleArray(12)
    private val noteEvidence = DoubleArray(12)
    /**
     * Rounded pitch class of each committed note, used as a tonic-anchoring cue in scoring.
     */
    private val anchorEvidence = DoubleArray(12)
    /**
     * Holds at most the 96 newest residuals from frames with confidence of at least 0.55.
     */
    private val tuningResiduals = ArrayDeque<Double>()

    private var observations = 0
    private var committedNotes = 0
    private var currentNote: NoteState? = null
    private var lastAcceptedMidi: Double? = null
    private var lastTimestamp = 0.0
    private var syntheticTimestamp = 0.0
    /**
     * Set as a side effect of estimateTuningOffset, in 0..1, and used only in the final
     * confidence.
     */
    private var tuningStrength = 0.0

    /**
     * minorMode is kept; everything learned from the stream is discarded.
     */
    fun reset() {
        rawEvidence.fill(0.0)
        noteEvidence.fill(0.0)
        anchorEvidence.fill(0.0)
        tuningResiduals.clear()
        observations = 0
        committedNotes = 0
        currentNote = null
        lastAcceptedMidi = null
        lastTimestamp = 0.0
        syntheticTimestamp = 0.0
        tuningStrength = 0.0
    }

    fun addPitch(
        frequencyHz: Double,
        pitchConfidence: Double,
        rms: Double,
        timestampSeconds: Double = Double.NaN,
    ): List<Candidate> {
        // Rejected frames return the current ranking without changing any state or the observation
        // count.
        if (frequencyHz !in 70.0..1100.0 || pitchConfidence < 0.40 || rms < 0.0023) return candidates()

        val timestamp = resolvedTimestamp(timestampSeconds)
        // MIDI number from frequency, for example 220 Hz gives 57.0.
        val rawMidi = 69.0 + 12.0 * log2(frequencyHz / 440.0)
        val nearestSemitone = Math.rint(rawMidi)
        // Kept within -0.5..0.5 semitone; 445 Hz gives a raw MIDI of about 69.196 and a residual
        // of about +0.196.
        val residual = wrapResidual(rawMidi - nearestSemitone)
        // The residual is stored before estimating the offset, so the current frame already
        // influences its own correction.
        if (pitchConfidence >= 0.55) {
            tuningResiduals.addLast(residual)
            while (tuningResiduals.size > 96) tuningResiduals.removeFirst()
        }

        // Tuning is removed before octave correction because anchors are stored in
        // tuning-corrected units.
        var midi = rawMidi - estimateTuningOffset()
        midi = correctLikelyOctaveSlip(midi)

        // For example rms 0.0273 gives 0.5, and with confidence 1.0 the frame weight is 0.5 * 1.0
        // * 0.22 = 0.11; the quietest accepted frame at confidence 0.40 gets about 0.0225.
        val rmsWeight = ((rms - 0.0023) / 0.050).coerceIn(0.18, 1.0)
        val confidenceWeight = pitchConfidence.coerceIn(0.0, 1.0)
        val frameWeight = rmsWeight * (0.28 + 0.72 * confidenceWeight) * 0.22
        spreadEvidence(rawEvidence, midi, frameWeight, sigmaSemitones = 0.48)
        updateNote(midi, pitchConfidence, rms, timestamp)
        lastAcceptedMidi = midi
        lastTimestamp = timestamp
        observations++
        return candidates()
    }

    /**
     * Closes the current note only when the gap since its last frame exceeds 140 ms; it never
     * counts as an observation.
     */
    fun addSilence(timestampSeconds: Double = Double.NaN): List<Candidate> {
        val timestamp = resolvedTimestamp(timestampSeconds)
        val note = currentNote
        if (note != null && timestamp - note.lastSeconds > MAX_NOTE_GAP_SECONDS) commitCurrentNote()
        lastTimestamp = timestamp
        return candidates()
    }

    /**
     * Commits the pending note regardless of gap, so the next pitch starts a fresh note.
     */
    fun finish(): List<Candidate> {
        commitCurrentNote()
        return candidates()
    }

    /**
     * The current note's provisional evidence is added to copies, so repeated calls never change
     * the stored arrays.
     */
    fun candidates(limit: Int = 5): List<Candidate> {
        if (observations < 3) return emptyList()

        val evidence = DoubleArray(12) { rawEvidence[it] + noteEvidence[it] }
        val anchors = anchorEvidence.copyOf()
        currentNote?.let { note ->
            if (note.sampleCount >= MIN_NOTE_SAMPLES) addNoteEvidence(note, evidence, anchors, provisional = true)
        }

        val totalEvidence = evidence.sum()
        if (totalEvidence <= 1e-9) return emptyList()
        // Normalizers for the per-root features, floored to avoid division by zero.
        val maxEvidence = evidence.maxOrNull()?.coerceAtLeast(1e-9) ?: 1e-9
        val maxAnchor = anchors.maxOrNull()?.coerceAtLeast(1e-9) ?: 1e-9

        val scaleIntervals = if (minorMode) MINOR_SCALE else MAJOR_SCALE
        val profile = if (minorMode) TEMPERLEY_MINOR else TEMPERLEY_MAJOR
        val thirdInterval = if (minorMode) 3 else 4
        val fifthInterval = 7
        val ranked = ArrayList<ScoredRoot>(12)

        for (root in 0 until 12) {
            var diatonicEvidence = 0.0
            var strongScaleDegrees = 0
            for (interval in scaleIntervals) {
                val value = evidence[mod12(interval + root)]
                diatonicEvidence += value
                // A scale degree counts as strong when it holds at least 10% of the largest
                // pitch-class evidence.
                if (value / maxEvidence >= 0.10) strongScaleDegrees++
            }
            val diatonicShare = (diatonicEvidence / totalEvidence).coerceIn(0.0, 1.0)
            val tonic = (evidence[root] / maxEvidence).coerceIn(0.0, 1.0)
            val fifth = (evidence[mod12(root + fifthInterval)] / maxEvidence).coerceIn(0.0, 1.0)
            val third = (evidence[mod12(root + thirdInterval)] / maxEvidence).coerceIn(0.0, 1.0)
            val anchorScore = (anchors[root] / maxAnchor).coerceIn(0.0, 1.0)
            // Five strong degrees out of seven already give full coverage.
            val scaleCoverage = (strongScaleDegrees / 5.0).coerceIn(0.0, 1.0)
            val correlation = pearsonWithRotatedProfile(evidence, profile, root)
            // Maps Pearson correlation from -1..1 to 0..1.
            val profileScore = ((correlation + 1.0) * 0.5).coerceIn(0.0, 1.0)
            val outsideEvidence = (1.0 - diatonicShare).coerceAtLeast(0.0)
            // The positive weights sum to 1.00, and evidence outside the scale is also penalized
            // directly.
            val score = (
                0.38 * diatonicShare +
                0.24 * profileScore +
                0.10 * tonic +
                0.14 * anchorScore +
                0.05 * fifth +
                0.04 * third +
                0.05 * scaleCoverage -
                0.08 * outsideEvidence
            ).coerceIn(0.0, 1.0)
            ranked.add(ScoredRoot(root = root, score = score, coverage = scaleCoverage, profileScore = profileScore))
        }

        ranked.sortByDescending { it.score }
        val best = ranked[0]
        val second = ranked.getOrNull(1)
        // A gap of 0.085 or more to the runner-up gives full margin; best 0.70 and second 0.66
        // give about 0.47.
        val margin = ((best.score - (second?.score ?: 0.0)).coerceAtLeast(0.0) / 0.085).coerceIn(0.0, 1.0)
        val observationConfidence = (observations / 72.0).coerceIn(0.0, 1.0)
        // Eight notes saturate; an open note with at least two samples counts as one.
        val noteConfidence = (((committedNotes + if ((currentNote?.sampleCount ?: 0) >= MIN_NOTE_SAMPLES) 1 else 0) / 8.0)).coerceIn(0.0, 1.0)
        val confidence = (
            0.34 * observationConfidence +
            0.24 * ((best.score - 0.48) / 0.36).coerceIn(0.0, 1.0) +
            0.17 * margin +
            0.10 * best.coverage +
            0.08 * best.profileScore +
            0.04 * noteConfidence +
            0.03 * tuningStrength
        ).coerceIn(0.0, 1.0)

        return ranked.take(limit.coerceIn(1, 12)).map { item ->
            val relativeWeight = (kotlin.math.exp((item.score - best.score) * 7.8)).coerceIn(0.0, 1.0)
            Candidate(
                rootPitchClass = item.root,
                minor = minorMode,
                confidence = (confidence * relativeWeight).coerceIn(0.0, 1.0),
                score = item.score,
                observations = observations,
            )
        }
    }

    /**
     * A new note starts when more than 140 ms passed or the pitch is more than 0.85 semitone from
     * the anchor; the old note is committed first.
     */
    private fun updateNote(midi: Double, pitchConfidence: Double, rms: Double, timestamp: Double) {
        val current = currentNote
        if (current == null) {
            currentNote = newNote(midi, pitchConfidence, rms, timestamp)
            return
        }

        val timeGap = timestamp - current.lastSeconds
        val pitchDistance = abs(midi - current.anchorMidi)
        if (timeGap > MAX_NOTE_GAP_SECONDS || pitchDistance > NOTE_JOIN_SEMITONES) {
            commitCurrentNote()
            currentNote = newNote(midi, pitchConfidence, rms, timestamp)
            return
        }

        extendNote(current, midi, pitchConfidence, rms, timestamp)
    }

    private fun newNote(midi: Double, pitchConfidence: Double, rms: Double, timestamp: Double): NoteState {
        val confidence = pitchConfidence.coerceAtLeast(0.05)
        return NoteState(
            startSeconds = timestamp,
            lastSeconds = timestamp,
            anchorMidi = midi,
            weightedMidiSum = midi * confidence,
            confidenceSum = confidence,
            rmsSum = rms,
            sampleCount = 1,
        )
    }

    private fun extendNote(note: NoteState, midi: Double, pitchConfidence: Double, rms: Double, timestamp: Double) {
        val confidence = pitchConfidence.coerceAtLeast(0.05)
        note.weightedMidiSum += midi * confidence
        note.confidenceSum += confidence
        note.rmsSum += rms
        note.sampleCount++
        note.lastSeconds = timestamp
        // The anchor follows the average only for the first six frames and then freezes, so a slow
        // glide that drifts over 0.85 semitone splits the note.
        if (note.sampleCount <= ANCHOR_LEARNING_FRAMES) {
            note.anchorMidi = note.averageMidi
        }
    }

    /**
     * The note is cleared before the checks, so a note shorter than 65 ms or with under two
     * samples is dropped rather than kept.
     */
    private fun commitCurrentNote() {
        val note = currentNote ?: return
        currentNote = null
        if (note.sampleCount < MIN_NOTE_SAMPLES || note.durationSeconds < MIN_NOTE_DURATION_SECONDS) return
        addNoteEvidence(note, noteEvidence, anchorEvidence, provisional = false)
        committedNotes++
    }

    private fun addNoteEvidence(note: NoteState, evidence: DoubleArray, anchors: DoubleArray, provisional: Boolean) {
        // A committed 0.36 s note gives 0.36 / 0.18 = 2.0; long notes cap at 4.0, while
        // provisional notes cap near 3.06 because their duration is limited to 0.55 s.
        val durationWeight = ((if (provisional) note.durationSeconds.coerceAtMost(0.55) else note.durationSeconds.coerceIn(MIN_NOTE_DURATION_SECONDS, 1.8)) / 0.180)
            .coerceIn(0.30, 4.0)
        val confidenceWeight = note.averageConfidence.coerceIn(0.35, 1.0)
        val rmsWeight = ((note.averageRms - 0.0023) / 0.045).coerceIn(0.22, 1.0)
        val weight = durationWeight * confidenceWeight * rmsWeight
        val midi = note.averageMidi
        spreadEvidence(evidence, midi, weight, sigmaSemitones = 0.34)
        // Notes held at least 0.22 s get a 1.35 bonus as tonic anchors.
        anchors[mod12(Math.rint(midi).toInt())] += weight * if (note.durationSeconds >= 0.22) 1.35 else 1.0
    }

    /**
     * Gaussian spread around the pitch on the circle of 12 classes; with sigma 0.34, MIDI 60.0
     * puts weight 1 on C and about 0.013 on C# and B.
     */
    private fun spreadEvidence(target: DoubleArray, midi: Double, weight: Double, sigmaSemitones: Double) {
        val position = positiveMod(midi, 12.0)
        for (pitchClass in 0 until 12) {
            val distance = circularDistance(position, pitchClass.toDouble(), 12.0)
            val localized = kotlin.math.exp(-(distance * distance) / (2.0 * sigmaSemitones * sigmaSemitones))
            target[pitchClass] += localized * weight
        }
    }

    /**
     * The anchor comes from the open note, else the last accepted frame; with neither, the pitch
     * is returned unchanged.
     */
    private fun correctLikelyOctaveSlip(midi: Double): Double {
        val anchor = currentNote?.anchorMidi ?: lastAcceptedMidi ?: return midi
        val originalDistance = abs(midi - anchor)
        var best = midi
        var bestDistance = originalDistance
        for (shift in intArrayOf(-24, -12, 12, 24)) {
            val shifted = midi + shift
            val distance = abs(shifted - anchor)
            if (distance < bestDistance && distance <= 0.72) {
                best = shifted
                bestDistance = distance
            }
        }
        // Corrige principalmente saltos típicos de oitava; semitons pequenos permanecem voz real.
        return if (abs(originalDistance - 12.0) <= 0.80 || abs(originalDistance - 24.0) <= 0.80) best else midi
    }

    /**
     * Needs at least five residuals; takes their circular mean, unwraps each residual around it,
     * and returns the median with median absolute deviation as spread. Spread 0.02 or less gives
     * strength 1, and 0.18 or more gives 0.
     */
    private fun estimateTuningOffset(): Double {
        val residuals = tuningResiduals
        if (residuals.size < 5) {
            tuningStrength = 0.0
            return 0.0
        }
        var sinSum = 0.0
        var cosSum = 0.0
        for (residual in residuals) {
            val angle = residual * 2.0 * PI
            cosSum += cos(angle)
            sinSum += sin(angle)
        }
        // The circular mean keeps residuals near +0.5 and -0.5 together instead of averaging them
        // to zero.
        val circularCenter = atan2(sinSum, cosSum) / (2.0 * PI)
        val aligned = residuals.map { value ->
            var shifted = value
            while (shifted - circularCenter > 0.5) shifted -= 1.0
            while (shifted - circularCenter < -0.5) shifted += 1.0
            shifted
        }.sorted()
        val median = median(aligned)
        val spread = median(aligned.map { abs(it - median) }.sorted())
        tuningStrength = ((0.18 - spread) / 0.16).coerceIn(0.0, 1.0)
        return wrapResidual(median)
    }

    /**
     * Rotates the profile so its tonic entry lines up with root; a flat evidence vector gives
     * about 0 through the variance floor.
     */
    private fun pearsonWithRotatedProfile(evidence: DoubleArray, profile: DoubleArray, root: Int): Double {
        val evidenceMean = evidence.average()
        val profileMean = profile.average()
        var numerator = 0.0
        var evidenceVariance = 0.0
        var profileVariance = 0.0
        for (pitchClass in 0 until 12) {
            val evidenceValue = evidence[pitchClass] - evidenceMean
            val profileValue = profile[mod12(pitchClass - root)] - profileMean
            numerator += evidenceValue * profileValue
            evidenceVariance += evidenceValue * evidenceValue
            profileVariance += profileValue * profileValue
        }
        return numerator / sqrt((evidenceVariance * profileVariance).coerceAtLeast(1.0e-12))
    }

    /**
     * Finite non-negative timestamps are used as given and lift the synthetic clock; others
     * advance that clock by one default frame, so mixed inputs keep increasing after the largest
     * real time.
     */
    private fun resolvedTimestamp(value: Double): Double {
        return if (value.isFinite() && value >= 0.0) {
            syntheticTimestamp = max(syntheticTimestamp, value)
            value
        } else {
            syntheticTimestamp += DEFAULT_FRAME_SECONDS
            syntheticTimestamp
        }
    }

    /**
     * Expects sorted input and returns 0 for an empty list.
     */
    private fun median(values: List<Double>): Double {
        if (values.isEmpty()) return 0.0
        val middle = values.size / 2
        return if (values.size % 2 == 1) values[middle] else 0.5 * (values[middle - 1] + values[middle])
    }

    /**
     * Handles negatives, for example -1 gives 11.
     */
    private fun mod12(value: Int): Int = ((value % 12) + 12) % 12
    private fun positiveMod(value: Double, modulus: Double): Double {
        val remainder = value % modulus
        return if (remainder < 0.0) remainder + modulus else remainder
    }
    /**
     * Assumes both values lie in 0..modulus; 11.8 and 0 give 0.2.
     */
    private fun circularDistance(a: Double, b: Double, modulus: Double): Double {
        val distance = abs(a - b)
        return minOf(distance, modulus - distance)
    }
    private fun wrapResidual(value: Double): Double {
        var residual = value
        while (residual > 0.5) residual -= 1.0
        while (residual < -0.5) residual += 1.0
        return residual
    }
    private fun log2(value: Double): Double = ln(value) / ln(2.0)

    private data class ScoredRoot(val root: Int, val score: Double, val coverage: Double, val profileScore: Double)

    companion object {
        // About 42.7 ms per frame.
        private const val DEFAULT_FRAME_SECONDS = 2048.0 / 48_000
        private const val NOTE_JOIN_SEMITONES = 0.85
        private const val MAX_NOTE_GAP_SECONDS = 0.140
        private const val MIN_NOTE_DURATION_SECONDS = 0.065
        private const val MIN_NOTE_SAMPLES = 2
        private const val ANCHOR_LEARNING_FRAMES = 6
        private val MAJOR_SCALE = intArrayOf(0, 2, 4, 5, 7, 9, 11)
        private val MINOR_SCALE = intArrayOf(0, 2, 3, 5, 7, 8, 10)

        // Perfis de Temperley: peso relativo de cada classe de altura em relação à tônica.
        private val TEMPERLEY_MAJOR = doubleArrayOf(0.748, 0.060, 0.488, 0.082, 0.670, 0.460, 0.096, 0.715, 0.104, 0.366, 0.057, 0.400)
        private val TEMPERLEY_MINOR = doubleArrayOf(0.712, 0.084, 0.474, 0.618, 0.049, 0.460, 0.105, 0.747, 0.404, 0.067, 0.133, 0.330)
    }
}
