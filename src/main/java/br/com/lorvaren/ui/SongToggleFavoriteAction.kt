/*
 * Binds one search result to a favorite-toggle callback, giving a no-argument action that calls
 * the callback with that item.
 */
package br.com.lorvaren.ui

import br.com.lorvaren.data.SearchResult

internal fun songToggleFavoriteAction(
    onToggleFavorite: (SearchResult) -> Unit,
    item: SearchResult,
): () -> Unit = SongToggleFavoriteAction(onToggleFavorite, item)

internal class SongToggleFavoriteAction(
    val onToggleFavorite: (SearchResult) -> Unit,
    val item: SearchResult,
) : () -> Unit {
    override fun invoke() = onToggleFavorite(item)
}
