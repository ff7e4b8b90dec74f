/*
 * Captures microphone audio on a background coroutine, cuts it into fixed 8,192-sample frames and
 * hands each full frame to ChordRecognizerEngine. Results go into a sliding window of up to seven,
 * and stabilize smooths that window into one chord. The chord, its confidence and a short history
 * are published through a StateFlow. start launches the capture job and records it in job, which
 * blocks a second capture. stop cancels the job, and the finally block then stops and releases the
 * recorder.
 */
package br.com.lorvaren.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import br.com.lorvaren.audio.ChordRecognizerEngine
import br.com.lorvaren.audio.MicrophoneSessionGate

import java.util.ArrayDeque
import java.util.concurrent.CancellationException

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ChordRecognizerViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The chord "—" means nothing is recognized yet, and an empty error means no error. history
     * keeps at most 12 chords, with no chord repeated back to back.
     */
    data class UiState(
        val listening: Boolean = false,
        val chord: String = "—",
        val confidence: Double = 0.0,
        val history: List<String> = emptyList(),
        val error: String = ""
    )

    /**
     * Every change goes through update, so writes from the IO capture loop and from main-thread
     * calls cannot overwrite each other's fields.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    private var job: Job? = null

    /**
     * The lint warning is suppressed because the permission is checked at runtime just below,
     * before any recorder is built.
     */
    @SuppressLint("MissingPermission")
    fun start() {
        if (job?.isActive == true) return
        // Without the permission only the error is set; no job is launched.
        if (ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            _state.update { it.copy(error = "Permissão do microfone não concedida.") }
            return
        }

        // IO is used because the blocking read occupies its thread for each frame.
        job = viewModelScope.launch(Dispatchers.IO) {
            MicrophoneSessionGate.withMicrophone {
                // Starting a session clears chord, confidence and error but keeps the history.
                _state.update { it.copy(listening = true, chord = "—", confidence = 0.0, error = "") }
                var recorder: AudioRecord? = null
                try {
                    val sampleRate = 48_000
                    recorder = createRecorder(sampleRate, 8_192)
                    val engine = ChordRecognizerEngine(sampleRate)
                    // At 48,000 Hz one 8,192-sample frame is about 0.17 s of audio.
                    val buffer = ShortArray(8_192)
                    val recentResults = ArrayDeque<ChordRecognizerEngine.Result>()
                    recorder.startRecording()
                    while (currentCoroutineContext().isActive) {
                        var total = 0
                        while (total < buffer.size && currentCoroutineContext().isActive) {
                            // A blocking read can still return fewer samples, so each read fills
                            // the remaining tail. An error code ends the session; zero stops the frame.
                            val read = recorder.read(buffer, total, buffer.size - total, AudioRecord.READ_BLOCKING)
                            // A negative read code is thrown here and reported through the generic
                            // Throwable handler below.
                            if (read < 0) error("Falha de captura do microfone (código $read).")
                            if (read <= 0) break
                            total += read
                        }
                        // A partial frame is dropped: the next pass restarts at total = 0 and
                        // overwrites the buffer.
                        if (total < buffer.size) continue
                        val result = engine.analyze(buffer) ?: continue
                        recentResults.addLast(result)
                        while (recentResults.size > 7) recentResults.removeFirst()
                        // If stabilize returns null, the state is left alone and the previous
                        // chord stays shown.
                        val stable = stabilize(recentResults) ?: continue
                        _state.update { current ->
                            val nextHistory = if (current.history.lastOrNull() == stable.chord) {
                                current.history
                            } else {
                                (current.history + stable.chord).takeLast(12)
                            }
                            current.copy(chord = stable.chord, confidence = stable.confidence, history = nextHistory)
                        }
                    }
                } catch (_: CancellationException) {
                    // Cancellation ends the session; cleanup runs in finally.
                } catch (error: Throwable) {
                    _state.update { it.copy(error = error.message ?: "Falha ao reconhecer o acorde.") }
                } finally {
                    // stop can throw if recording never started, so it is wrapped and release
                    // still runs.
                    runCatching { recorder?.stop() }
                    recorder?.release()
                    _state.update { it.copy(listening = false) }
                }
            }
        }
    }

    /**
     * Cancellation is cooperative: the capture loop notices it at its next isActive check, and its
     * finally then sets listening false again.
     */
    fun stop() {
        job?.cancel()
        job = null
        _state.update { it.copy(listening = false) }
    }

    /**
     * Only the displayed history is cleared; the current chord is kept.
     */
    fun clearHistory() {
        _state.update { it.copy(history = emptyList()) }
    }

    // Picks the chord with the highest summed confidence among recent results; a single hit is
    // rejected once enough results are available.
    private fun stabilize(history: ArrayDeque<ChordRecognizerEngine.Result>): ChordRecognizerEngine.Result? {
        // Worked example: [C 0.9, G 0.8, C 0.5, G 0.3] sums to C 1.4 and G 1.1, so C wins with two
        // hits and is returned as C with confidence 0.7, the average of 0.9 and 0.5. For [Am 0.95,
        // C 0.3, E 0.2, F 0.1], Am wins with a single hit in a window of four, so null is
        // returned. Ties go to the chord seen first, because groupBy keeps the order of first
        // appearance.
        if (history.isEmpty()) return null
        val grouped = history.groupBy { it.chord }
        val bestChord = grouped.maxByOrNull { it.value.sumOf { result -> result.confidence } }?.key ?: return null
        val candidates = grouped[bestChord].orEmpty()
        if (candidates.size < 2 && history.size >= 4) return null
        val bestResult = candidates.maxByOrNull { it.confidence } ?: return null
        val averageConfidence = candidates.map { it.confidence }.average().coerceIn(0.0, 1.0)
        return bestResult.copy(confidence = averageConfidence)
    }

    // Tries the audio sources in order until one yields an initialized recorder.
    private fun createRecorder(sampleRate: Int, frameSize: Int): AudioRecord {
        // When getMinBufferSize returns a negative code, the max below still yields frameSize * 4
        // bytes. For 8,192 that is 32,768 bytes, or two frames of 16-bit samples.
        val minBuffer = AudioRecord.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        val sources = intArrayOf(
            MediaRecorder.AudioSource.UNPROCESSED,
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.MIC
        )
        // Builder exceptions become null, and an uninitialized recorder is released before the
        // next source is tried. If every source fails, an error is thrown.
        return sources.asList().firstNotNullOfOrNull { source ->
            runCatching {
                AudioRecord.Builder()
                    .setAudioSource(source)
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(max(minBuffer * 2, frameSize * 4))
                    .build()
            }.getOrNull()?.let { recorder ->
                if (recorder.state == AudioRecord.STATE_INITIALIZED) {
                    recorder
                } else {
                    recorder.release()
                    null
                }
            }
        } ?: error("Não foi possível iniciar o microfone para reconhecer acordes.")
    }
}
