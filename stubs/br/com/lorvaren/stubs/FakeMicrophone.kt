/*
 * Replaces the microphone under Robolectric: play grants RECORD_AUDIO and installs a source
 * provider that gives each AudioRecord its own Stream, created once per recorder in a WeakHashMap.
 * Without realTime, a read returns every sample asked for at once, blocking or not, unlike a real
 * AudioRecord, where a read only gets audio captured so far.
 */
package br.com.lorvaren.stubs

import android.Manifest
import android.media.AudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.WeakHashMap
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * Stands in for the device microphone (under Robolectric): every AudioRecord the app opens reads
 * 16-bit mono samples of a signal, a function of the sample index (from 0 for each recorder) and
 * the recorder's sample rate, giving values in [-1, 1]. Blocking and non-blocking reads both get
 * every sample asked for, at once, or paced to the wall clock with realTime. play also grants
 * RECORD_AUDIO, which the app checks before opening the microphone.
 */
object FakeMicrophone {
    fun play(realTime: Boolean = false, signal: (index: Long, sampleRate: Int) -> Double) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val streams = WeakHashMap<AudioRecord, Stream>()
        ShadowAudioRecord.setSourceProvider { record ->
            synchronized(streams) { streams.getOrPut(record) { Stream(record.sampleRate, realTime, signal) } }
        }
    }

    /**
     * Serves a 16-bit PCM mono WAV file, linearly resampled to the rate the recorder asked for
     * (48 kHz first in the app), then silence.
     */
    fun playWav(file: File, realTime: Boolean = false) {
        val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        var fileRate = 0
        var pcm = ShortArray(0)
        var at = 12
        while (at + 8 <= bytes.limit()) {
            val size = bytes.getInt(at + 4)
            when (String(bytes.array(), at, 4, Charsets.US_ASCII)) {
                "fmt " -> {
                    require(bytes.getShort(at + 8).toInt() == 1 && bytes.getShort(at + 10).toInt() == 1 && bytes.getShort(at + 22).toInt() == 16) { "$file: not 16-bit PCM mono" }
                    fileRate = bytes.getInt(at + 12)
                }
                "data" -> pcm = ShortArray(min(size, bytes.limit() - at - 8) / 2) { bytes.getShort(at + 8 + 2 * it) }
            }
            at += 8 + size + (size and 1)
        }
        play(realTime) { index, rate ->
            val position = index.toDouble() * fileRate / rate
            val k = position.toInt()
            if (k + 1 >= pcm.size) 0.0 else (pcm[k] + (pcm[k + 1] - pcm[k]) * (position - k)) / 32768.0
        }
    }

    /** Sum of sines (a chord, or one tone), each at `amplitude`. */
    fun tones(vararg hz: Double, amplitude: Double = 0.2): (Long, Int) -> Double =
        { index, rate -> hz.sumOf { amplitude * sin(2.0 * PI * it * index / rate) } }

    /** One note after another (Hz, 0 for a rest), `seconds` each, then silence. */
    fun melody(seconds: Double, vararg hz: Double, amplitude: Double = 0.3): (Long, Int) -> Double = { index, rate ->
        val note = (index / (seconds * rate)).toInt()
        if (note < hz.size) amplitude * sin(2.0 * PI * hz[note] * index / rate) else 0.0
    }

    fun stop() = ShadowAudioRecord.clearSource()

    private class Stream(
        private val rate: Int,
        private val realTime: Boolean,
        private val signal: (Long, Int) -> Double,
    ) : ShadowAudioRecord.AudioRecordSource {
        private var position = 0L
        private val startedAt = System.nanoTime()

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            var count = sizeInShorts
            if (realTime) {
                val due = (System.nanoTime() - startedAt) / 1_000_000L * rate / 1000L - position
                if (!isBlocking) count = min(count.toLong(), due.coerceAtLeast(0L)).toInt()
                else if (due < count) Thread.sleep((count - due) * 1000L / rate + 1)
            }
            for (k in 0 until count) {
                audioData[offsetInShorts + k] = (signal(position++, rate) * 32768.0).roundToInt().coerceIn(-32768, 32767).toShort()
            }
            return count
        }
    }
}
