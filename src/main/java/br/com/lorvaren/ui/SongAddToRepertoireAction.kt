/*
 * Binds one search result to an add-to-repertoire callback, giving a no-argument action that calls
 * the callback with that item.
 */
package br.com.lorvaren.ui

import br.com.lorvaren.data.SearchResult

internal fun songAddToRepertoireAction(
    onAddToRepertoire: (SearchResult) -> Unit,
    item: SearchResult,
): () -> Unit = SongAddToRepertoireAction(onAddToRepertoire, item)

internal class SongAddToRepertoireAction(
    val onAddToRepertoire: (SearchResult) -> Unit,
    val item: SearchResult,
) : () -> Unit {
    override fun invoke() = onAddToRepertoire(item)
}
