/*
 * Holds the suggestion search's base URLs and, from a query's words, decides whether the
 * instruments-only search applies.
 */
package br.com.lorvaren.data

import java.text.Normalizer

/** Endereços e regras da busca de sugestões do Cifra Club. */
object CifraClubApiConfig {
    // Tried in order; each base answers "<base>/<search|searchWithOnlyInstruments>/ac/<query>/<n>/false/".
    val SEARCH_BASE_URLS = listOf("https://api.cifraclub.com.br/v1")

    /**
     * Matched as whole words after accents and case are dropped, so "Solo de violão" matches but
     * "solos" does not.
     */
    private val instrumentalTerms = setOf("instrumental", "solo", "dedilhado", "tablatura", "tab")

    // A query naming an instrumental arrangement asks the instruments-only search.
    fun isInstrumentalQuery(query: String): Boolean =
        Normalizer.normalize(query, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .lowercase()
            .split(Regex("[^a-z0-9]+"))
            .any { it in instrumentalTerms }
}
