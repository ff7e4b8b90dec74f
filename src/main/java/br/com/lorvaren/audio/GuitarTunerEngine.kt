/*
 * Turns live mono 16-bit microphone audio into a stream of pitch measurements. listen runs on the
 * IO dispatcher inside MicrophoneSessionGate.withMicrophone, checks the record permission, opens a
 * recorder with createRecorder and fills an 8192-sample frame through readFully. Each loop
 * iteration hands the frame to HybridPitchDetector, reports the result and slides the window. The
 * finally block closes the detector and stops and releases the recorder however the loop ends.
 */
package br.com.lorvaren.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** Motor de afinação que analisa o áudio do microfone. */
class GuitarTunerEngine(
    private val context: Context,
    private val minFrequencyHz: Double = 55.0,
    private val maxFrequencyHz: Double = 700.0,
) {
    /**
     * timestampNanos is taken from the monotonic clock when the object is built, not when the
     * audio was captured.
     */
    data class Measurement(
        val frequencyHz: Double,
        val confidence: Double,
        val rms: Double,
        val neuralBacked: Boolean = false,
        val timestampNanos: Long = System.nanoTime(),
    )

    suspend fun listen(onMeasurement: (Measurement?) -> Unit) = withContext(Dispatchers.IO) {
        MicrophoneSessionGate.withMicrophone {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                throw IllegalStateException("Permissão do microfone não concedida.")
            }
            val (recorder, sampleRate) = createRecorder(8192)
            val detector = HybridPitchDetector(context, minFrequencyHz, maxFrequencyHz)
            val frame = ShortArray(8192)
            try {
                recorder.startRecording()
                // The first analysis needs a complete frame, so an error, a zero-length read or
                // cancellation at this point fails the call.
                if (!readFully(recorder, frame, 0, frame.size)) throw IllegalStateException("Não foi possível obter áudio suficiente do microfone.")
                while (coroutineContext.isActive) {
                    val detection = detector.detect(frame, sampleRate)
                    // A null result is forwarded too, so the callback fires once per analysed
                    // frame even when nothing is detected.
                    onMeasurement(detection?.let {
                        Measurement(it.frequencyHz, it.confidence, it.rms, it.neuralBacked)
                    })
                    // Janela deslizante: descarta as amostras mais antigas e lê novas no fim
                    val hop = 2048
                    // Keeps 8192 - 2048 = 6144 samples, so consecutive frames overlap by 75% and a
                    // new analysis runs every 2048 samples, about 43 ms at 48 kHz.
                    val retained = frame.size - hop
                    frame.copyInto(frame, 0, hop, frame.size)
                    if (!readFully(recorder, frame, retained, hop)) break
                }
            } finally {
                detector.close()
                // runCatching stops a failing stop() from skipping release().
                runCatching { recorder.stop() }
                recorder.release()
            }
        }
    }

    /**
     * Loops because a blocking read may deliver fewer samples than requested, and returns false on
     * any non-positive result or on cancellation before count samples arrive.
     */
    private suspend fun readFully(recorder: AudioRecord, target: ShortArray, offset: Int, count: Int): Boolean {
        var read = 0
        while (read < count && coroutineContext.isActive) {
            val result = recorder.read(target, offset + read, count - read, AudioRecord.READ_BLOCKING)
            if (result <= 0) return false
            read += result
        }
        return read == count
    }

    /**
     * Tries 48000, 44100 and 32000 Hz in turn, each with UNPROCESSED, VOICE_RECOGNITION and MIC,
     * and returns the first recorder that initializes.
     */
    private fun createRecorder(frameSize: Int): Pair<AudioRecord, Int> {
        for (sampleRate in intArrayOf(48_000, 44_100, 32_000)) {
            val minimum = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            if (minimum <= 0) continue
            // Size is in bytes: with frameSize 8192 this is 32768 bytes, two frames of 16-bit
            // samples, unless twice the platform minimum is larger.
            val buffer = maxOf(minimum * 2, frameSize * 4)
            for (source in intArrayOf(MediaRecorder.AudioSource.UNPROCESSED, MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.MIC)) {
                val recorder = runCatching {
                    AudioRecord.Builder().setAudioSource(source).setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .build()
                    ).setBufferSizeInBytes(buffer).build()
                }.getOrNull()
                if (recorder != null && recorder.state == AudioRecord.STATE_INITIALIZED) return recorder to sampleRate
                recorder?.release()
            }
        }
        throw IllegalStateException("Não foi possível iniciar o microfone em um modo adequado para afinação.")
    }
}
