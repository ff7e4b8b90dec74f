package br.com.lorvaren.data

/**
 * Immutable value pairing a text label with a URL string.
 */
data class CifraVersion(
    val label: String,
    val url: String,
)
