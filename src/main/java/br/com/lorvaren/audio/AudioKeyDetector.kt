/*
 * Captures mono 16-bit microphone audio and estimates the musical key of a sung melody. detect
 * opens a recorder through createStartedRecorder, which tries several sample rates and sources. It
 * fills one 8192-sample window, then slides it 2048 samples per step using readFully. Each
 * window's RMS feeds an adaptive gate that chooses full pitch detection, a cheap probe, or
 * silence; results go to VoiceMelodyKeyTracker, whose ranked candidates drive the progress
 * callback and the stopping rule. The recorder and the optional SwiftF0 detector are released in a
 * finally block.
 */
package br.com.lorvaren.audio

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import br.com.lorvaren.music.VoiceMelodyKeyTracker
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class AudioKeyDetector(private val context: Context) {

    enum class SourceMode(val label: String) {
        AUTO("Automático"),
        MIC("Microfone"),
        UNPROCESSED("Sem processamento"),
        VOICE_RECOGNITION("Reconhecimento de voz")
    }

    enum class ConfidenceMode(
        val label: String,
        val targetConfidence: Double,
        val minimumListenSeconds: Double,
        val minimumVoiceObservations: Int
    ) {
        /**
         * detect stops early only when elapsed seconds, voiced frame count and the leading
         * candidate's confidence all reach these values; HIGH needs 9 s, 72 voiced frames and
         * 0.90.
         */
        HIGH("Agressiva • 90%+", targetConfidence = 0.90, minimumListenSeconds = 9.0, minimumVoiceObservations = 72),
        MEDIUM("Média • 75%+", targetConfidence = 0.75, minimumListenSeconds = 6.0, minimumVoiceObservations = 45),
        LOW("Baixa • 60%+", targetConfidence = 0.60, minimumListenSeconds = 3.5, minimumVoiceObservations = 24);

        /**
         * Returns minimumVoiceObservations unchanged; detect reads minimumVoiceObservations
         * directly.
         */
        val minimumIndependentWindows: Int
            get() = minimumVoiceObservations
    }

    data class Progress(
        val seconds: Double,
        val candidates: List<VoiceMelodyKeyTracker.Candidate>,
        val voicedObservations: Int
    )

    data class DetectionResult(
        val candidates: List<VoiceMelodyKeyTracker.Candidate>,
        val voicedObservations: Int,
        val seconds: Double
    )

    /**
     * Runs on the IO dispatcher and throws via error() when permission is missing, no recorder
     * starts, the first frame cannot be filled, or the tracker ends with no candidates.
     */
    suspend fun detect(
        maxSeconds: Double = 24.0,
        sensitivity: Double = 1.0,
        sourceMode: SourceMode = SourceMode.AUTO,
        confidenceMode: ConfidenceMode = ConfidenceMode.HIGH,
        minorMode: Boolean,
        onProgress: (Progress) -> Unit
    ): DetectionResult = withContext(Dispatchers.IO) {
        MicrophoneSessionGate.withMicrophone {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                error("Permissão do microfone não concedida.")
            }

            // A frame of 8192 with a hop of 2048 gives 75% overlap; at 48 kHz that is about 0.171
            // s per window and 0.043 s per step.
            val frameSize = 8192
            val hopSize = 2048
            val (recorder, sampleRate) = createStartedRecorder(frameSize, sourceMode)
            val yin = YinPitchDetector(
                sampleRate,
                70.0,
                1_100.0,
                0.22,
                4,
                0.42,
                0.0023
            )
            // A failure to construct SwiftF0 is swallowed, and voiced frames then rely on YIN
            // alone.
            val swiftF0 = runCatching { SwiftF0PitchDetector(context) }.getOrNull()
            // Sensitivity is clamped, so 3.0 becomes 2.20 and 0.5 becomes 0.65.
            val gate = AdaptiveVoiceGate(sensitivity.coerceIn(0.65, 2.20))
            val tracker = VoiceMelodyKeyTracker(minorMode = minorMode)
            val frame = ShortArray(frameSize)
            // The cap is at least minimumListenSeconds plus 2: maxSeconds 5 with HIGH gives 11 s.
            val targetMaxSeconds = maxOf(maxSeconds, confidenceMode.minimumListenSeconds + 2.0)
            var voicedObservations = 0
            // Starts at frameSize because the first full frame is read before the loop, so time is
            // measured at the end of the current window.
            var samplesRead = frameSize
            var analyzedSeconds = samplesRead.toDouble() / sampleRate
            var lastCandidates = emptyList<VoiceMelodyKeyTracker.Candidate>()
            var lastProgressAt = 0L
            var frameIndex = 0

            try {
                if (!readFully(recorder, frame, 0, frameSize)) {
                    error("Não foi possível obter áudio suficiente do microfone.")
                }

                while (coroutineContext.isActive) {
                    // After ten hops at 48 kHz this is (8192 + 20480) / 48000 ≈ 0.597 s.
                    analyzedSeconds = samplesRead.toDouble() / sampleRate
                    val frameRms = calculateRms(frame)
                    val hasAudibleVoice = gate.shouldAnalyze(frameRms)
                    // Frames the gate rejects get a YIN probe only on even indices and only if
                    // shouldProbe accepts their RMS, halving the cost of quiet stretches.
                    val lightweightProbePass = !hasAudibleVoice &&
                        frameIndex % 2 == 0 &&
                        gate.shouldProbe(frameRms)

                    val fused = when {
                        hasAudibleVoice -> {
                            // SwiftF0 runs only on indices 3, 7, 11 and so on; the other voiced
                            // frames pass null to the fusion step.
                            val swift = if (frameIndex % 4 == 3) {
                                swiftF0?.detect(
                                    frame,
                                    sampleRate,
                                    70.0,
                                    1_100.0
                                )
                            } else {
                                null
                            }
                            val yinResult = yin.detect(frame)
                            VoicePitchFusion.fuse(swift, yinResult, frameRms)
                        }

                        lightweightProbePass -> {
                            // The probe keeps a YIN result only at confidence 0.86 or higher;
                            // otherwise fuse receives null for both detectors.
                            val cheapYinResult = yin.detect(frame)?.takeIf { result ->
                                result.confidence >= 0.86
                            }
                            VoicePitchFusion.fuse(
                                null,
                                cheapYinResult,
                                frameRms
                            )
                        }

                        else -> null
                    }
                    // Incremented after the parity checks, so those checks used the index of the
                    // frame just analyzed.
                    frameIndex += 1
                    // Both branches return the tracker's current ranked candidates, and the gate
                    // is told whether each frame was voiced so it can adapt.
                    val independentCandidates = if (fused == null) {
                        gate.markUnvoiced(frameRms)
                        tracker.addSilence(analyzedSeconds)
                    } else {
                        voicedObservations += 1
                        gate.markVoiced(fused.rms)
                        tracker.addPitch(
                            fused.frequencyHz,
                            fused.confidence,
                            fused.rms,
                            analyzedSeconds
                        )
                    }

                    // Progress is reported at most every 150 ms.
                    val nowUptime = System.nanoTime()
                    // A zero timestamp makes the first frame report immediately.
                    if (lastProgressAt == 0L || nowUptime - lastProgressAt >= 150_000_000L) {
                        lastProgressAt = nowUptime
                        onProgress(
                            Progress(
                                seconds = analyzedSeconds,
                                candidates = independentCandidates,
                                voicedObservations = voicedObservations
                            )
                        )
                        // Both branches store the newest candidates, so the quality check below
                        // never waits on the progress throttle.
                        lastCandidates = independentCandidates
                    } else {
                        lastCandidates = independentCandidates
                    }

                    val independentLeader = lastCandidates.firstOrNull()
                    // With MEDIUM the loop ends once at least 6 s have elapsed, 45 frames were
                    // voiced and the leader reaches 0.75.
                    val reachedQuality = analyzedSeconds >= confidenceMode.minimumListenSeconds &&
                        voicedObservations >= confidenceMode.minimumVoiceObservations &&
                        independentLeader != null &&
                        independentLeader.confidence >= confidenceMode.targetConfidence

                    // Otherwise listening ends at targetMaxSeconds.
                    if (reachedQuality || analyzedSeconds >= targetMaxSeconds) break

                    // Slide the analysis window by one hop and fill the tail with new samples.
                    System.arraycopy(frame, hopSize, frame, 0, frame.size - hopSize)
                    // readFully returns false only when the coroutine stops being active before
                    // the hop is filled; the loop then exits and the tracker's final result is
                    // still computed.
                    if (!readFully(recorder, frame, frame.size - hopSize, hopSize)) break
                    samplesRead += hopSize
                }

                analyzedSeconds = samplesRead.toDouble() / sampleRate
                // The tracker's final ranking replaces the running candidates.
                lastCandidates = tracker.finish()

                if (lastCandidates.isEmpty()) {
                    error("Não ouvi voz cantada suficiente para sugerir um tom. Cante uma frase por alguns segundos e tente novamente.")
                }
                DetectionResult(lastCandidates, voicedObservations, analyzedSeconds)
            } finally {
                // stop is wrapped so a failure there does not skip release.
                runCatching { recorder.stop() }
                recorder.release()
                runCatching { swiftF0?.close() }
            }
        }
    }

    /**
     * Polls without blocking until count samples land at offset. Returns true when full and false
     * if the coroutine stops being active first. Throws on AudioRecord error codes or after a 1.5
     * s stall.
     */
    private suspend fun readFully(
        recorder: AudioRecord,
        target: ShortArray,
        offset: Int,
        count: Int
    ): Boolean {
        var read = 0
        // Reset on every delivery, so the stall is timed from the last samples received, not from
        // the call.
        var lastDataAt = System.nanoTime()
        while (read < count && coroutineContext.isActive) {
            val current = recorder.read(target, offset + read, count - read, AudioRecord.READ_NON_BLOCKING)
            when {
                current > 0 -> {
                    read += current
                    lastDataAt = System.nanoTime()
                }
                current == AudioRecord.ERROR_INVALID_OPERATION -> error("O microfone perdeu a sessão de gravação. Tente iniciar a captura novamente.")
                current == AudioRecord.ERROR_BAD_VALUE -> error("Falha no formato de áudio recebido do microfone.")
                current == AudioRecord.ERROR_DEAD_OBJECT -> error("O Android reiniciou a sessão do microfone. Tente iniciar a captura novamente.")
                current == 0 -> {
                    // No data yet: give up only after 1.5 s without any samples.
                    val elapsedSeconds = (System.nanoTime() - lastDataAt) / 1_000_000_000.0
                    if (elapsedSeconds >= 1.5) {
                        error("O sistema de áudio parou de entregar dados do microfone. Feche a captura e tente novamente.")
                    }
                    // A 4 ms pause between empty polls allows roughly 375 polls before the 1.5 s
                    // timeout.
                    delay(4L)
                }
                else -> error("Falha de captura do microfone (código $current).")
            }
        }
        return read == count
    }

    /**
     * Normalizes to full scale: a constant sample of 16384 gives 0.5, and a constant -32768 gives
     * 1.0.
     */
    private fun calculateRms(samples: ShortArray): Double {
        if (samples.isEmpty()) return 0.0
        var sum = 0.0
        for (sample in samples) {
            val value = sample / 32768.0
            sum += value * value
        }
        return sqrt(sum / samples.size)
    }

    private suspend fun createStartedRecorder(frameSize: Int, sourceMode: SourceMode): Pair<AudioRecord, Int> {
        // Three attempts with waits of 120 ms and then 240 ms; no wait follows the third failure.
        repeat(3) { attempt ->
            val recorder = tryCreateStartedRecorder(frameSize, sourceMode)
            if (recorder != null) return recorder
            if (attempt < 2) delay(120L * (attempt + 1))
        }
        error("O Android não conseguiu liberar/iniciar o microfone. Aguarde um instante e tente novamente.")
    }

    @SuppressLint("MissingPermission")
    private fun tryCreateStartedRecorder(
        frameSize: Int,
        sourceMode: SourceMode
    ): Pair<AudioRecord, Int>? {
        // Each rate is tried with every source before moving to the next rate; AUTO prefers
        // UNPROCESSED, then VOICE_RECOGNITION, then MIC.
        val sampleRateCandidates = intArrayOf(48_000, 44_100, 32_000)
        val sourceCandidates = when (sourceMode) {
            SourceMode.AUTO -> intArrayOf(
                MediaRecorder.AudioSource.UNPROCESSED,
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                MediaRecorder.AudioSource.MIC
            )
            SourceMode.MIC -> intArrayOf(MediaRecorder.AudioSource.MIC)
            SourceMode.UNPROCESSED -> intArrayOf(MediaRecorder.AudioSource.UNPROCESSED)
            SourceMode.VOICE_RECOGNITION -> intArrayOf(MediaRecorder.AudioSource.VOICE_RECOGNITION)
        }

        for (sampleRate in sampleRateCandidates) {
            val minBuffer = AudioRecord.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            // Unsupported rates return a non-positive value from getMinBufferSize and are skipped.
            if (minBuffer <= 0) continue
            // frameSize × 8 is 65536 bytes, or 32768 16-bit samples, so the buffer holds at least
            // four frames or three times the minimum, whichever is larger.
            val bufferSize = max(minBuffer * 3, frameSize * 8)

            for (source in sourceCandidates) {
                // A builder exception moves on to the next source.
                val recorder = runCatching {
                    AudioRecord.Builder()
                        .setAudioSource(source)
                        .setAudioFormat(
                            AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(sampleRate)
                                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                                .build()
                        )
                        .setBufferSizeInBytes(bufferSize)
                        .build()
                }.getOrNull() ?: continue

                // Counts as started only if the recorder initialized and reports a recording state
                // after startRecording; exceptions count as not started.
                val started = recorder.state == AudioRecord.STATE_INITIALIZED &&
                    runCatching {
                        recorder.startRecording()
                        recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING
                    }.getOrDefault(false)

                if (started) return recorder to sampleRate
                // A recorder that failed to start is stopped and released before the next
                // combination is tried.
                runCatching { recorder.stop() }
                recorder.release()
            }
        }
        // Null makes createStartedRecorder wait and retry.
        return null
    }
}
