/*
 * One ranked capo option: fret, shape played, resulting key, score.
 */
package br.com.lorvaren.music

data class CapoSuggestion(
    val capo: Int,
    val shapeTone: String,
    val soundingTone: String,
    val score: Int
)
