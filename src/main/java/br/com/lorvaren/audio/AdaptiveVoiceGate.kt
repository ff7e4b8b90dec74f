/*
 * A caller passes each frame's rms to shouldAnalyze or shouldProbe and then reports the outcome
 * with markVoiced or markUnvoiced. Only those two reports change the gate, so the threshold
 * follows the stream only as far as frames are reported.
 */
package br.com.lorvaren.audio

import kotlin.math.max
import kotlin.math.min

/**
 * Noise gate whose floor is learnt from the frames judged unvoiced. A frame is analysed when its
 * rms clears the floor by a margin; higher sensitivity lowers that threshold so quieter voices
 * pass. Borderline frames, just under the threshold, may still be probed.
 */
class AdaptiveVoiceGate(private val sensitivity: Double = 1.0) {
    private var noiseFloor = INITIAL_FLOOR
    private var voicedLevel = 0.0

    private val threshold: Double
        get() {
            // With the initial floor, 0.0015 × 2.5 = 0.00375 beats the 0.0025 minimum; sensitivity
            // 2 halves it to 0.001875, and probing then needs 55% of that.
            val fromFloor = max(MIN_THRESHOLD, noiseFloor * FLOOR_MARGIN)
            // Once a voice was heard, a floor raised by loud noise never hides a voice half as loud.
            val capped = if (voicedLevel > 0.0) min(fromFloor, max(MIN_THRESHOLD, voicedLevel * 0.5)) else fromFloor
            return capped / sensitivity.coerceAtLeast(0.1)
        }

    fun shouldAnalyze(rms: Double): Boolean = rms >= threshold

    fun shouldProbe(rms: Double): Boolean = rms >= threshold * PROBE_RATIO

    fun markVoiced(rms: Double) {
        // The first voiced frame sets the level outright; later ones move it a tenth of the way.
        voicedLevel = if (voicedLevel == 0.0) rms else voicedLevel + (rms - voicedLevel) * 0.1
    }

    fun markUnvoiced(rms: Double) {
        // The floor drops quickly to quieter frames and rises slowly, so a short loud noise does
        // not close the gate.
        val rate = if (rms < noiseFloor) 0.3 else 0.04
        noiseFloor = (noiseFloor + (rms - noiseFloor) * rate).coerceIn(MIN_FLOOR, MAX_FLOOR)
    }

    private companion object {
        const val INITIAL_FLOOR = 0.0015
        const val MIN_FLOOR = 0.0003
        const val MAX_FLOOR = 0.05
        const val FLOOR_MARGIN = 2.5
        const val MIN_THRESHOLD = 0.0025
        const val PROBE_RATIO = 0.55
    }
}
