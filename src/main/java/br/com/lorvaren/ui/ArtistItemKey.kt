/*
 * Builds a row's key by passing the index and the row at that index to the given key function.
 */
package br.com.lorvaren.ui

import br.com.lorvaren.data.SearchResult

internal class ArtistItemKey(
    private val key: (Int, SearchResult) -> Any,
    private val items: List<SearchResult>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
