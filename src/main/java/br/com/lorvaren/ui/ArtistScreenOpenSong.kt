package br.com.lorvaren.ui

import androidx.compose.ui.geometry.Offset

import br.com.lorvaren.data.SearchResult

// Tap: opens the song at the given position of the filtered artist results.
class ArtistScreenOpenSong(
    private val onOpenSong: (List<SearchResult>, Int) -> Unit,
    private val filteredArtistResults: List<SearchResult>,
    private val index: Int
) : (Offset) -> Unit {

    /**
     * The offset is ignored. index addresses filteredArtistResults as captured, not any later
     * list.
     */
    override fun invoke(offset: Offset) {
        onOpenSong(filteredArtistResults, index)
    }
}
