/*
 * Returns null as the content type for every search-result index; an index outside items still
 * throws.
 */
package br.com.lorvaren.ui

import br.com.lorvaren.data.SearchResult

class SearchResultContentType(val items: List<SearchResult>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
