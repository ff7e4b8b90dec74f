/*
 * Turns the tuner engine's stream of pitch readings into a single observable UI state for a guitar
 * tuner. start launches a coroutine whose callback sends each reading to handleMeasurement, or
 * each null to handleMiss. Those handlers pick a target string, either the nearest string in
 * automatic mode or the chosen string in manual mode. They reject weak or distant readings, smooth
 * the cents with a median and exponential filter, and publish the result. Per-frame tracking
 * fields persist across callbacks and are cleared by resetTracking whenever mode, string,
 * reference or running state changes. The A4 reference is persisted and scales every string
 * frequency.
 */
package br.com.lorvaren.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.lorvaren.audio.GuitarString
import br.com.lorvaren.audio.GuitarTunerEngine
import br.com.lorvaren.audio.GuitarTuning
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.pow
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TunerViewModel(application: Application) : AndroidViewModel(application) {
    private val engine = GuitarTunerEngine(application)
    /**
     * Only the "a4_hz" key is used here: it is read once at construction and written by
     * setReferenceA4.
     */
    private val prefs = application.getSharedPreferences("sola_tuner", Context.MODE_PRIVATE)

    /**
     * start checks this job so that repeated calls never launch a second listening loop.
     */
    private var listenJob: Job? = null
    /**
     * Counts consecutive unusable frames; handleMeasurement resets it once a reading passes the
     * confidence check.
     */
    private var misses = 0
    /**
     * Holds up to five raw cent readings for recentTarget only; it is emptied whenever the target
     * changes.
     */
    private val recentCents = ArrayDeque<Double>()
    private var recentTarget: GuitarString? = null
    /**
     * In automatic mode, this is a newly detected string still waiting for confirmation, and the
     * next field counts how many frames in a row have detected it.
     */
    private var pendingTarget: GuitarString? = null
    private var pendingTargetFrames = 0
    /**
     * Null means no filter history, so the next median is taken as-is.
     */
    private var smoothedCents: Double? = null

    /**
     * Declared before _state because the state initializer reads it; the standard reference is the
     * fallback when nothing is stored.
     */
    private val initialReferenceA4 = prefs.getFloat("a4_hz", GuitarTuning.REFERENCE_A4_HZ.toFloat()).toDouble()
    private val _state = MutableStateFlow(
        UiState(
            referenceA4Hz = initialReferenceA4,
            targetFrequencyHz = scaledFrequency(GuitarString.E2, initialReferenceA4),
        )
    )
    val state: StateFlow<UiState> = _state.asStateFlow()

    enum class Mode { AUTO, MANUAL }

    /**
     * An immutable snapshot; negative cents mean the string is flat relative to targetFrequencyHz.
     */
    data class UiState(
        val running: Boolean = false,
        val mode: Mode = Mode.AUTO,
        val targetString: GuitarString = GuitarString.E2,
        val manualString: GuitarString = GuitarString.E2,
        val hasPitch: Boolean = false,
        val measuredFrequencyHz: Double = 0.0,
        val targetFrequencyHz: Double = GuitarString.E2.frequencyHz,
        val cents: Double = 0.0,
        val confidence: Double = 0.0,
        val signal: Double = 0.0,
        val inTune: Boolean = false,
        val neuralBacked: Boolean = false,
        val referenceA4Hz: Double = GuitarTuning.REFERENCE_A4_HZ,
        val message: String = "Toque uma corda",
        val error: String = "",
    )

    /**
     * Switching to manual restores the last chosen manualString; switching to automatic keeps the
     * current target until a measurement picks a new one.
     */
    fun setMode(mode: Mode) {
        resetTracking()
        _state.update {
            it.copy(
                mode = mode,
                targetString = if (mode == Mode.MANUAL) it.manualString else it.targetString,
                targetFrequencyHz = scaledFrequency(
                    if (mode == Mode.MANUAL) it.manualString else it.targetString,
                    it.referenceA4Hz,
                ),
                hasPitch = false,
                cents = 0.0,
                inTune = false,
                message = "Toque uma corda",
                error = "",
            )
        }
    }

    fun selectString(string: GuitarString) {
        resetTracking()
        // Seeding recentTarget means the first reading for this string does not trigger the
        // target-change clear in handleMeasurement.
        recentTarget = string
        _state.update {
            it.copy(
                mode = Mode.MANUAL,
                targetString = string,
                manualString = string,
                targetFrequencyHz = scaledFrequency(string, it.referenceA4Hz),
                hasPitch = false,
                cents = 0.0,
                inTune = false,
                message = "Toque a ${string.stringNumber}ª corda",
                error = "",
            )
        }
    }

    fun setReferenceA4(value: Double) {
        // Out-of-range input is clamped before saving, so 450 is stored and shown as 446.
        val clamped = value.coerceIn(432.0, 446.0)
        prefs.edit().putFloat("a4_hz", clamped.toFloat()).apply()
        // Cent history is relative to the old target frequencies, so it must be discarded.
        resetTracking()
        _state.update {
            it.copy(
                referenceA4Hz = clamped,
                targetFrequencyHz = scaledFrequency(it.targetString, clamped),
                hasPitch = false,
                message = "Calibração: A4 ${"%.0f".format(clamped)} Hz",
            )
        }
    }

    fun start() {
        if (listenJob?.isActive == true) return
        listenJob = viewModelScope.launch {
            // Running is set inside the coroutine, so it becomes true only once the coroutine
            // starts.
            _state.update { it.copy(running = true, error = "", message = "Toque uma corda") }
            try {
                // A null measurement marks a frame with no detected pitch.
                engine.listen { measurement ->
                    if (measurement == null) handleMiss() else handleMeasurement(measurement)
                }
            } catch (cancelled: CancellationException) {
                // Cancellation ends listening without reporting an error.
            } catch (error: Throwable) {
                // Any other failure ends the session; a fallback text is used when the exception
                // carries no message.
                _state.update {
                    it.copy(
                        running = false,
                        hasPitch = false,
                        error = error.message ?: "Não foi possível iniciar o afinador.",
                    )
                }
            }
        }
    }

    fun stop() {
        listenJob?.cancel()
        // Clearing the reference lets a later start launch a fresh job.
        listenJob = null
        resetTracking()
        _state.update {
            it.copy(
                running = false,
                hasPitch = false,
                inTune = false,
                message = "Toque uma corda",
            )
        }
    }

    private fun handleMiss() {
        misses++
        if (misses < 5) return
        // The display is cleared only from the fifth consecutive miss onward, so gaps of up to
        // four frames keep the last reading visible.
        _state.update { current ->
            current.copy(
                hasPitch = false,
                signal = 0.0,
                inTune = false,
                neuralBacked = false,
                message = if (current.running) "Toque uma corda" else current.message,
            )
        }
    }

    private fun handleMeasurement(measurement: GuitarTunerEngine.Measurement) {
        // Low-confidence readings count toward the miss streak exactly like null frames.
        if (measurement.confidence < 0.46) {
            handleMiss()
            return
        }
        misses = 0

        val current = _state.value
        val (fundamentalHz, target, targetHz) = if (current.mode == Mode.AUTO) {
            // A null result means no octave candidate was in range; the frame is then dropped
            // without counting as a miss.
            resolveAutomatic(measurement.frequencyHz, current.referenceA4Hz) ?: return
        } else {
            val target = current.manualString
            val targetHz = scaledFrequency(target, current.referenceA4Hz)
            // The reading is folded by an octave toward the chosen string to absorb octave errors.
            Triple(normalizeForTarget(measurement.frequencyHz, targetHz), target, targetHz)
        }

        // In automatic mode a new string must be detected on two frames before switching to it.
        if (current.mode == Mode.AUTO) {
            // Example: with recentTarget A2, frames detecting D3, D3 return on the first and
            // switch on the second. Alternating between two other strings keeps restarting the
            // count at 1. With no recentTarget, the first frame is accepted at once.
            if (recentTarget != null && target != recentTarget) {
                if (pendingTarget == target) {
                    pendingTargetFrames += 1
                } else {
                    pendingTarget = target
                    pendingTargetFrames = 1
                }
                if (pendingTargetFrames < 2) return
            }
            pendingTarget = null
            pendingTargetFrames = 0
        }

        val instantCents = GuitarTuning.centsBetween(fundamentalHz, targetHz)
        // Manual mode tolerates a much wider offset because the user fixed the string, while
        // automatic mode rejects readings farther than 220 cents from the nearest string.
        val limit = if (current.mode == Mode.AUTO) 220.0 else 700.0
        if (abs(instantCents) > limit) {
            handleMiss()
            return
        }

        if (recentTarget != target) {
            recentTarget = target
            recentCents.clear()
            smoothedCents = null
        }

        // Median of the last five readings, then exponential smoothing that reacts faster to large jumps.
        recentCents.addLast(instantCents)
        while (recentCents.size > 5) recentCents.removeFirst()
        // With an even count the upper middle is taken; for example, [-3, 1, 4, 9] gives 4.
        val medianCents = recentCents.toList().sorted().let { values -> values[values.size / 2] }
        // Example: with smoothed 10 and median 20, the gap of 10 gives alpha 0.42 and a result of
        // 14.2; with median 40, the gap of 30 gives 0.72 and 31.6.
        val alpha = if (smoothedCents != null && abs(medianCents - smoothedCents!!) <= 18.0) 0.42 else 0.72
        val cents = smoothedCents?.let { it + alpha * (medianCents - it) } ?: medianCents
        smoothedCents = cents

        // The displayed frequency is rebuilt from the smoothed cents so that it agrees with them;
        // for example, +1200 cents gives exactly double targetHz.
        val stableHz = targetHz * 2.0.pow(cents / 1200.0)
        val inTune = abs(cents) <= GuitarTuning.IN_TUNE_CENTS
        // RMS is mapped linearly: 0.0025 gives 0, 0.0275 gives 0.5, and 0.0525 or more gives 1.
        val signal = ((measurement.rms - 0.0025) / 0.05).coerceIn(0.0, 1.0)
        val message = when {
            inTune -> "Afinado"
            cents < 0 -> "Aperte a corda"
            else -> "Afrouxe a corda"
        }

        _state.update {
            it.copy(
                hasPitch = true,
                targetString = target,
                targetFrequencyHz = targetHz,
                measuredFrequencyHz = stableHz,
                cents = cents,
                confidence = measurement.confidence,
                signal = signal,
                inTune = inTune,
                neuralBacked = measurement.neuralBacked,
                message = message,
                error = "",
            )
        }
    }

    private fun resolveAutomatic(
        detectedHz: Double,
        referenceA4Hz: Double,
    ): Triple<Double, GuitarString, Double>? {
        // The octave above and below are also tried to absorb octave errors, keeping only those
        // between 55 and 720 Hz.
        val candidates = listOf(detectedHz, detectedHz / 2.0, detectedHz * 2.0)
            .filter { it in 55.0..720.0 }
        var best: Triple<Double, GuitarString, Double>? = null
        var bestError = Double.MAX_VALUE

        // The pair with the smallest absolute cents wins; the strict comparison lets earlier
        // candidates and earlier entries win ties.
        for (candidate in candidates) {
            for (string in GuitarString.entries) {
                val targetHz = scaledFrequency(string, referenceA4Hz)
                val error = abs(GuitarTuning.centsBetween(candidate, targetHz))
                if (error < bestError) {
                    bestError = error
                    best = Triple(candidate, string, targetHz)
                }
            }
        }
        return best
    }

    /**
     * Uses a wider 50 to 760 Hz window and returns the detected value unchanged if no candidate
     * falls inside it.
     */
    private fun normalizeForTarget(detectedHz: Double, targetHz: Double): Double {
        return listOf(detectedHz, detectedHz / 2.0, detectedHz * 2.0)
            .filter { it in 50.0..760.0 }
            .minByOrNull { abs(GuitarTuning.centsBetween(it, targetHz)) }
            ?: detectedHz
    }

    private fun scaledFrequency(string: GuitarString, referenceA4: Double): Double {
        // Every string is scaled by the same ratio, so cent offsets between strings are unchanged
        // by calibration.
        return string.frequencyHz * (referenceA4 / GuitarTuning.REFERENCE_A4_HZ)
    }

    /**
     * Only the frame-tracking fields are cleared; each caller updates _state itself.
     */
    private fun resetTracking() {
        misses = 0
        recentCents.clear()
        recentTarget = null
        pendingTarget = null
        pendingTargetFrames = 0
        smoothedCents = null
    }

    override fun onCleared() {
        // Calling stop resets running and the display state before the scope is torn down.
        stop()
        super.onCleared()
    }
}
