/*
 * Maps a list index to a key by passing index and item to key.
 */
package br.com.lorvaren.ui

import br.com.lorvaren.data.SearchResult

class SongListItemKey(
    private val key: (Int, SearchResult) -> Any,
    private val items: List<SearchResult>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
