/*
 * Two-argument function value that asks the view model to remove a search result from the
 * repertoire with the given id.
 */
package br.com.lorvaren.ui

import br.com.lorvaren.data.SearchResult

private class LibraryRemoveFromRepertoire(
    private val viewModel: LibraryViewModel
) : (Long, SearchResult) -> Unit {
    override fun invoke(repertoireId: Long, result: SearchResult) {
        viewModel.removeFromRepertoire(repertoireId, result)
    }
}
