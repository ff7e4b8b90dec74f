/*
 * Adapts LibraryViewModel.toggleArtistFavorite into a one-argument function object that forwards
 * the artist string unchanged.
 */
package br.com.lorvaren.ui

import kotlin.jvm.functions.Function1

private class ToggleArtistFavoriteLibraryRef(private val viewModel: LibraryViewModel) : Function1<String, Unit> {
    override fun invoke(artist: String) {
        viewModel.toggleArtistFavorite(artist)
    }
}
