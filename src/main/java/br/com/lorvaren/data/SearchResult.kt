/*
 * Immutable record of one search hit; snippet and artist default to empty.
 */
package br.com.lorvaren.data

data class SearchResult(
    val title: String,
    val url: String,
    val snippet: String = "",
    val artist: String = ""
)
