/*
 * Holds per-URL display settings and a local text edit with its tone, all defaulted.
 */
package br.com.lorvaren.data

data class SongPreference(
    val url: String,
    val zoom: Float = 1.0f,
    val scrollSpeedIndex: Int = 4,
    val localEdit: String = "",
    val localEditTone: String = "",
    val lastTone: String = "",
    val lastInstrument: String = "GUITAR"
)
