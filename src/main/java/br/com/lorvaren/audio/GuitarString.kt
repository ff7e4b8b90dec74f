/*
 * Each string keeps its MIDI number, and frequencyHz derives the pitch from it and GuitarTuning's
 * reference, so E2 at MIDI 40 sits 29 semitones below A4.
 */
package br.com.lorvaren.audio

import kotlin.math.pow

/** As seis cordas do violão na afinação padrão, da mais grave (6ª) à mais aguda (1ª). */
enum class GuitarString(val stringNumber: Int, val note: String, val stringLabel: String, private val midi: Int) {
    E2(6, "E", "Mi grave", 40),
    A2(5, "A", "Lá", 45),
    D3(4, "D", "Ré", 50),
    G3(3, "G", "Sol", 55),
    B3(2, "B", "Si", 59),
    E4(1, "E", "Mi agudo", 64);

    // Equal temperament from A4 = 440 Hz (MIDI 69): A2 is exactly 110 Hz.
    val frequencyHz: Double
        get() = GuitarTuning.REFERENCE_A4_HZ * 2.0.pow((midi - 69) / 12.0)
}
