/*
 * Immutable record of a chart's text and source, plus its tone, capo and version details.
 */
package br.com.lorvaren.data

/**
 * Only the first four fields are required; the rest default to empty, zero or "Principal".
 */
data class Cifra(
    val title: String,
    val artist: String,
    val sourceUrl: String,
    val content: String,
    val tone: String = "",
    val toneText: String = "",
    val shapeTone: String = "",
    val capo: Int = 0,
    val capoText: String = "",
    val version: String = "Principal",
    val versions: List<CifraVersion> = emptyList(),
    val checksum: String = ""
)
