/*
 * Gives each list index a content type; every index maps to null.
 */
package br.com.lorvaren.ui

import br.com.lorvaren.data.SearchResult

class SongListItemContentType(
    private val items: List<SearchResult>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
