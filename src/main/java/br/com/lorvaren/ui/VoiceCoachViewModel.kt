/*
 * Turns a stream of pitch measurements from a listening engine into one UI state: the note name, a
 * cents offset, a suggested harmony note and vocal range statistics. start launches a coroutine
 * that passes each measurement to handleMeasurement, or each null to handleMiss. In the RANGE
 * section, notes that hold steady go into a bounded window, from which the session extremes and
 * 20th/80th percentile comfort bounds are taken. Best, baseline and comfort values are stored in
 * SharedPreferences and reloaded on construction. They are written after each accepted range
 * sample, and when stop ends a session that has enough samples.
 */
package br.com.lorvaren.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.lorvaren.audio.GuitarTunerEngine
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.ln
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Análise incremental da regiao vocal.
 */
class VoiceCoachViewModel(application: Application) : AndroidViewModel(application) {

    private val engine = GuitarTunerEngine(application, 70.0, 1100.0)
    private val prefs = application.getSharedPreferences("sola_voice_profile", Context.MODE_PRIVATE)
    /**
     * Holds the MIDI numbers of accepted range notes, capped at 240 entries, oldest dropped first.
     * Every range statistic comes from a sorted copy of it. stop and resetSessionRange clear it.
     */
    private val stableSamples = ArrayDeque<Int>()

    private var listenJob: Job? = null
    /**
     * Counts consecutive misses. Any measurement with confidence of at least 0.48 resets it, even
     * one later dropped for being out of range.
     */
    private var misses = 0
    /**
     * Debounces range notes together with candidateFrames. A note must arrive on two consecutive
     * qualifying frames before it enters stableSamples.
     */
    private var candidateNote: Int? = null
    private var candidateFrames = 0

    /**
     * Assigned in init, after the persisted values are read, so the first emitted state already
     * shows the stored records.
     */
    private val _state: MutableStateFlow<UiState>

    val state: StateFlow<UiState>

    enum class Section { RANGE, TRAINING, HARMONY, COMPARE }

    /**
     * semitones is added to the rounded sung note to get the harmony note. For example, a sung C4
     * (60) with THIRD_UP gives E4 (64).
     */
    enum class HarmonyInterval(val semitones: Int, val label: String) {
        THIRD_UP(4, "Terça acima"),
        THIRD_DOWN(-4, "Terça abaixo"),
        FIFTH_UP(7, "Quinta acima")
    }

    data class UiState(
        val running: Boolean = false,
        val section: Section = Section.RANGE,
        val hasPitch: Boolean = false,
        val currentFrequencyHz: Double = 0.0,
        val currentMidi: Double = 0.0,
        val currentNote: String = "—",
        val confidence: Double = 0.0,
        val cents: Double = 0.0,
        val neuralBacked: Boolean = false,

        val sessionLowMidi: Int? = null,
        val sessionHighMidi: Int? = null,
        val comfortLowMidi: Int? = null,
        val comfortHighMidi: Int? = null,
        val bestLowMidi: Int? = null,
        val bestHighMidi: Int? = null,
        val baselineLowMidi: Int? = null,
        val baselineHighMidi: Int? = null,
        val completedSessions: Int = 0,

        val targetMidi: Int = 60,
        val harmonyInterval: HarmonyInterval = HarmonyInterval.THIRD_UP,
        val harmonyNote: String = "—",

        val compareToneA: Int = 0,
        val compareToneB: Int = 7,
        val compareScoreA: Int = 0,
        val compareScoreB: Int = 0,
        val message: String = "Cante uma nota confortável",
        val error: String = ""
    )

    /**
     * Keys that are absent stay null, so a first run shows no records instead of zeros.
     */
    init {
        val bestLow = prefs.intOrNull("best_low")
        val bestHigh = prefs.intOrNull("best_high")
        val baselineLow = prefs.intOrNull("first_low")
        val baselineHigh = prefs.intOrNull("first_high")
        val comfortLow = prefs.intOrNull("comfort_low")
        val comfortHigh = prefs.intOrNull("comfort_high")
        val sessions = prefs.getInt("sessions", 0)

        _state = MutableStateFlow(
            UiState(
                comfortLowMidi = comfortLow,
                comfortHighMidi = comfortHigh,
                bestLowMidi = bestLow,
                bestHighMidi = bestHigh,
                baselineLowMidi = baselineLow,
                baselineHighMidi = baselineHigh,
                completedSessions = sessions
            )
        )
        state = _state.asStateFlow()
        /**
         * Computes the scores for the default tones 0 and 7 against the comfort bounds just
         * loaded.
         */
        updateCompare(_state.value.compareToneA, _state.value.compareToneB)
    }

    fun setSection(section: Section) {
        _state.update {
            it.copy(section = section, error = "", message = defaultMessage(section))
        }
    }

    fun start() {
        // Prevents a second listener while one is active. running only becomes true once the
        // coroutine body starts.
        if (listenJob?.isActive == true) return

        listenJob = viewModelScope.launch {
            _state.update { it.copy(running = true, error = "", message = defaultMessage(it.section)) }
            try {
                engine.listen { measurement ->
                    if (measurement == null) handleMiss() else handleMeasurement(measurement)
                }
            } catch (_: CancellationException) {
                // Encerramento normal pela troca de tela ou parada manual.
            } catch (throwable: Throwable) {
                // Any failure other than cancellation ends listening and shows the exception
                // message, or a fallback text. listenJob still points to the finished job.
                _state.update {
                    it.copy(
                        running = false,
                        hasPitch = false,
                        error = throwable.message ?: "Não foi possível ouvir a voz."
                    )
                }
            }
        }
    }

    fun stop() {
        val job = listenJob
        // Returns only when there is no active job and running is false. After an error both hold,
        // so nothing is saved.
        if (job?.isActive != true && !_state.value.running) return

        job?.cancel()
        listenJob = null
        // Must run before stableSamples is cleared, because saveSession reads the sample count.
        saveSession()
        stableSamples.clear()
        misses = 0
        candidateNote = null
        candidateFrames = 0
        _state.update { it.copy(running = false, hasPitch = false, message = "Análise pausada") }
    }

    /**
     * Clears only the session extremes and the debounce state. The comfort bounds return to their
     * persisted values, and best and baseline are left untouched.
     */
    fun resetSessionRange() {
        stableSamples.clear()
        candidateNote = null
        candidateFrames = 0
        _state.update {
            it.copy(
                sessionLowMidi = null,
                sessionHighMidi = null,
                comfortLowMidi = prefs.intOrNull("comfort_low"),
                comfortHighMidi = prefs.intOrNull("comfort_high"),
                message = "Cante do grave ao agudo sem forçar."
            )
        }
    }

    fun shiftTrainingTarget(delta: Int) {
        _state.update {
            // Keeps the target between 36 and 84. For example, 83 + 3 gives 86, which is clamped
            // to 84.
            val target = (it.targetMidi + delta).coerceIn(36, 84)
            it.copy(targetMidi = target, message = "Tente sustentar ${noteName(target)}")
        }
    }

    fun setHarmonyInterval(value: HarmonyInterval) {
        _state.update {
            // The harmony note is recomputed from the last pitch right away. With no pitch it
            // shows a dash until the next measurement arrives.
            val base = if (it.hasPitch) {
                roundMidi(it.currentMidi) + value.semitones
            } else null
            it.copy(harmonyInterval = value, harmonyNote = base?.let(::noteName) ?: "—")
        }
    }

    fun setCompareToneA(index: Int) {
        // Wraps any index into 0..11, so -1 becomes 11 and 13 becomes 1.
        updateCompare(index.floorMod(12), _state.value.compareToneB)
    }

    fun setCompareToneB(index: Int) {
        updateCompare(_state.value.compareToneA, index.floorMod(12))
    }

    private fun handleMiss() {
        misses += 1
        // The first five consecutive misses keep the last pitch on screen. The sixth and every
        // later one clear it, because misses is not reset here.
        if (misses < 6) return

        _state.update {
            it.copy(
                hasPitch = false,
                currentNote = "—",
                confidence = 0.0
            )
        }
    }

    private fun handleMeasurement(measurement: GuitarTunerEngine.Measurement) {
        // A frame with low confidence counts as a miss.
        if (measurement.confidence < 0.48) {
            handleMiss()
            return
        }
        misses = 0

        val midi = frequencyToMidi(measurement.frequencyHz)
        // A frame outside MIDI 30–92 is dropped without counting as a miss, because misses has
        // already been reset.
        if (midi !in 30.0..92.0) return

        val rounded = roundMidi(midi)
        // For example, 225 Hz gives MIDI 57.39, which rounds to 57 with +39 cents.
        val pitchCents = (midi - rounded) * 100.0

        // The harmony note and cents use this snapshot. The message inside update reads the
        // section from the latest state.
        val currentSnapshot = _state.value
        val harmony = rounded + currentSnapshot.harmonyInterval.semitones
        // In training, cents are measured against the target and can go well past ±50. For
        // example, MIDI 62.1 against a target of 60 gives 210 cents, which reads as "Um pouco
        // acima".
        val displayCents = if (currentSnapshot.section == Section.TRAINING) {
            (midi - currentSnapshot.targetMidi) * 100.0
        } else pitchCents
        _state.update { current ->
            current.copy(
                hasPitch = true,
                currentFrequencyHz = measurement.frequencyHz,
                currentMidi = midi,
                currentNote = noteName(rounded),
                confidence = measurement.confidence,
                cents = displayCents,
                neuralBacked = measurement.neuralBacked,
                harmonyNote = noteName(harmony),
                message = messageFor(current.section, displayCents)
            )
        }

        if (currentSnapshot.section == Section.RANGE) {
            acceptRangeSample(rounded, measurement.confidence, pitchCents)
        }
    }

    private fun acceptRangeSample(note: Int, confidence: Double, cents: Double) {
        // Stricter than the display check: confidence must be at least 0.56 and the note within 42
        // cents of its semitone.
        if (confidence < 0.56 || abs(cents) > 42.0) return
        if (candidateNote == note) candidateFrames += 1 else {
            candidateNote = note
            candidateFrames = 1
        }
        // The first matching frame sets the count to 1, and the second adds the note. Each later
        // consecutive frame of the same note adds it again, so held notes weigh more in the
        // percentiles.
        if (candidateFrames < 2) return

        stableSamples.addLast(note)
        while (stableSamples.size > 240) stableSamples.removeFirst()

        val sorted = stableSamples.toList().sorted()
        val sessionLow = sorted.firstOrNull()
        val sessionHigh = sorted.lastOrNull()
        // With 10 samples, lastIndex is 9. 0.2 × 9 = 1.8, which truncates to index 1, and 0.8 × 9
        // = 7.2, which truncates to index 7.
        val comfortLow = sorted.percentile(0.20)
        val comfortHigh = sorted.percentile(0.80)

        _state.update { current ->
            current.copy(
                sessionLowMidi = sessionLow,
                sessionHighMidi = sessionHigh,
                comfortLowMidi = comfortLow,
                comfortHighMidi = comfortHigh,
                bestLowMidi = minOfNullable(current.bestLowMidi, sessionLow),
                bestHighMidi = maxOfNullable(current.bestHighMidi, sessionHigh),
                compareScoreA = comfortScore(current.compareToneA, comfortLow, comfortHigh),
                compareScoreB = comfortScore(current.compareToneB, comfortLow, comfortHigh)
            )
        }
        // Writes the records to preferences on every accepted sample, not only when the session
        // ends.
        persistRecords()
    }

    private fun updateCompare(toneA: Int, toneB: Int) {
        _state.update {
            it.copy(
                compareToneA = toneA,
                compareToneB = toneB,
                compareScoreA = comfortScore(toneA, it.comfortLowMidi, it.comfortHighMidi),
                compareScoreB = comfortScore(toneB, it.comfortLowMidi, it.comfortHighMidi)
            )
        }
    }

    // Pontua o tom (0-100) pela distância da nota mais próxima ao centro da região confortável.
    private fun comfortScore(root: Int, low: Int?, high: Int?): Int {
        if (low == null || high == null) return 0
        val center = (low + high) / 2.0
        val nearest = (36..84).filter { it.floorMod(12) == root }
            .minByOrNull { abs(it - center) } ?: return 0
        // With comfort bounds 50 and 62, the center is 56 and the range is 6. For root 0 the
        // nearest C in 36..84 is 60. The score is (1 − 4/8) × 100 = 50. The floor of 2 keeps the
        // divisor at 4 or more.
        val range = ((high - low) / 2.0).coerceAtLeast(2.0)
        return ((1.0 - (abs(nearest - center) / (range + 2.0))).coerceIn(0.0, 1.0) * 100)
            .toInt()
    }

    private fun saveSession() {
        val snapshot = _state.value
        // A session with fewer than 8 stable samples is not counted or saved.
        if (stableSamples.size < 8) return

        val completed = snapshot.completedSessions + 1
        // The baseline comes from the first counted session and is kept from then on.
        val baselineLow = snapshot.baselineLowMidi ?: snapshot.sessionLowMidi
        val baselineHigh = snapshot.baselineHighMidi ?: snapshot.sessionHighMidi
        prefs.edit {
            putInt("sessions", completed)
            baselineLow?.let { putInt("first_low", it) }
            baselineHigh?.let { putInt("first_high", it) }
        }
        _state.update {
            it.copy(
                baselineLowMidi = baselineLow,
                baselineHighMidi = baselineHigh,
                completedSessions = completed
            )
        }
        persistRecords()
    }

    /**
     * Writes only non-null values, so no stored key is ever removed here.
     */
    private fun persistRecords() {
        val snapshot = _state.value
        prefs.edit {
            snapshot.bestLowMidi?.let { putInt("best_low", it) }
            snapshot.bestHighMidi?.let { putInt("best_high", it) }
            snapshot.baselineLowMidi?.let { putInt("first_low", it) }
            snapshot.baselineHighMidi?.let { putInt("first_high", it) }
            snapshot.comfortLowMidi?.let { putInt("comfort_low", it) }
            snapshot.comfortHighMidi?.let { putInt("comfort_high", it) }
        }
    }

    /**
     * Only TRAINING depends on cents: within ±8 is centered, and the sign picks below or above.
     */
    private fun messageFor(section: Section, cents: Double): String = when (section) {
        Section.RANGE -> "Continue confortável; não force a voz."
        Section.TRAINING -> when {
            abs(cents) <= 8.0 -> "No centro"
            cents < 0.0 -> "Um pouco abaixo"
            else -> "Um pouco acima"
        }
        Section.HARMONY -> "Use a nota sugerida como referência de segunda voz."
        Section.COMPARE -> "Comparação baseada no centro da sua região confortável."
    }

    private fun defaultMessage(section: Section): String = when (section) {
        Section.RANGE -> "Cante do grave ao agudo sem forçar."
        Section.TRAINING -> "Sustente a nota alvo."
        Section.HARMONY -> "Cante uma nota; o app sugere a segunda voz."
        Section.COMPARE -> "Escolha dois tons para comparar."
    }

    /**
     * Uses A4 = 440 Hz = MIDI 69 and 12 semitones per octave, so 261.63 Hz maps to about 60.
     */
    private fun frequencyToMidi(frequency: Double): Double =
        ln(frequency / 440.0) / ln(2.0) * 12.0 + 69.0

    private fun noteName(midi: Int): String {
        val names = arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
        val safe = midi.coerceIn(0, 127)
        // Octave numbers follow the convention where MIDI 60 is C4 and 69 is A4.
        return "${names[safe.floorMod(12)]}${safe / 12 - 1}"
    }

    /**
     * Math.rint rounds halves to even, so 60.5 becomes 60 and 61.5 becomes 62.
     */
    private fun roundMidi(midi: Double): Int = Math.rint(midi).toInt()

    private fun List<Int>.percentile(fraction: Double): Int? {
        if (isEmpty()) return null
        // Uses a nearest-rank index, truncated toward the lower sample.
        val index = ((lastIndex * fraction).toInt()).coerceIn(0, lastIndex)
        return this[index]
    }

    private fun minOfNullable(first: Int?, second: Int?): Int? = when {
        first == null -> second
        second == null -> first
        else -> minOf(first, second)
    }

    private fun maxOfNullable(first: Int?, second: Int?): Int? = when {
        first == null -> second
        second == null -> first
        else -> maxOf(first, second)
    }

    /**
     * Unlike %, this gives a non-negative result for negative values, so -13 becomes 11.
     */
    private fun Int.floorMod(mod: Int): Int = ((this % mod) + mod) % mod

    private fun SharedPreferences.intOrNull(key: String): Int? =
        if (contains(key)) getInt(key, 0) else null

    override fun onCleared() {
        // Stops listening and saves a qualifying session before the ViewModel goes away.
        stop()
        super.onCleared()
    }
}
