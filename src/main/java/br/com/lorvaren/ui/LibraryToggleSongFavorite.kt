/*
 * Function value that forwards a search result to the view model to toggle that song's favorite
 * status.
 */
package br.com.lorvaren.ui

import br.com.lorvaren.data.SearchResult

private class LibraryToggleSongFavorite(
    private val viewModel: LibraryViewModel
) : (SearchResult) -> Unit {
    override fun invoke(result: SearchResult) {
        viewModel.toggleSongFavorite(result)
    }
}
