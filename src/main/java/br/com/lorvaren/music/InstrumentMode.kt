/*
 * Lists the two instrument modes, each with a Portuguese display label.
 */
package br.com.lorvaren.music

enum class InstrumentMode(val label: String) { GUITAR("Violão"), KEYBOARD("Teclado") }
