/*
 * Enumerates six destinations, from SEARCH through CHORDS, in declared order.
 */
package br.com.lorvaren.ui

enum class HomeDestination { SEARCH, ARTIST, LIBRARY, VOICE, TUNER, CHORDS }
