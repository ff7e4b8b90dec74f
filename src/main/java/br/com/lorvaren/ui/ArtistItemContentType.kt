/*
 * Maps each row index to a null content type, so all artist rows share one type.
 */
package br.com.lorvaren.ui

import br.com.lorvaren.data.SearchResult

internal class ArtistItemContentType(
    private val items: List<SearchResult>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
