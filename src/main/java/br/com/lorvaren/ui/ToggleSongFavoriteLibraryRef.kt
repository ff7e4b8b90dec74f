/*
 * Adapts LibraryViewModel.toggleSongFavorite into a one-argument function object that forwards the
 * given SearchResult unchanged, with no checks here.
 */
package br.com.lorvaren.ui

import br.com.lorvaren.data.SearchResult
import kotlin.jvm.functions.Function1

private class ToggleSongFavoriteLibraryRef(private val viewModel: LibraryViewModel) :
    Function1<SearchResult, Unit> {
    override fun invoke(song: SearchResult) {
        viewModel.toggleSongFavorite(song)
    }
}
