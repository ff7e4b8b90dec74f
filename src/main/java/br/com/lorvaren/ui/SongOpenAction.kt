/*
 * Binds a song, its surrounding list and its index to an open callback, giving a no-argument
 * action that passes all three unchanged when invoked.
 */
package br.com.lorvaren.ui

import br.com.lorvaren.data.SearchResult

internal fun songOpenAction(
    onOpen: (SearchResult, List<SearchResult>, Int) -> Unit,
    item: SearchResult,
    songs: List<SearchResult>,
    index: Int,
): () -> Unit = SongOpenAction(onOpen, item, songs, index)

internal class SongOpenAction(
    val onOpen: (SearchResult, List<SearchResult>, Int) -> Unit,
    val item: SearchResult,
    val songs: List<SearchResult>,
    val index: Int,
) : () -> Unit {
    override fun invoke() = onOpen(item, songs, index)
}
