/*
 * One fused pitch estimate, with its confidence, frame level and source.
 */
package br.com.lorvaren.audio

data class VoicePitchObservation(
    val frequencyHz: Double,
    val confidence: Double,
    val rms: Double,
    val neuralBacked: Boolean
)
