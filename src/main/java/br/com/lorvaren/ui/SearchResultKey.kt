/*
 * Turns a key function taking index and search result into an index-only lazy-list key lookup.
 */
package br.com.lorvaren.ui

import br.com.lorvaren.data.SearchResult

class SearchResultKey(
    val key: (Int, SearchResult) -> Any,
    val items: List<SearchResult>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
