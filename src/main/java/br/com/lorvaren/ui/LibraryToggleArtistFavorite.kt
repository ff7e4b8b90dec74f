/*
 * Forwards an artist name to the view model to toggle its favorite status.
 */
package br.com.lorvaren.ui

private class LibraryToggleArtistFavorite(
    private val viewModel: LibraryViewModel
) : (String) -> Unit {
    override fun invoke(artist: String) {
        viewModel.toggleArtistFavorite(artist)
    }
}
