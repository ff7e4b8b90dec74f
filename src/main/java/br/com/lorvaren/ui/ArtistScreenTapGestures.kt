/*
 * Handles gestures on one artist result row: a long press stores the item in optionsItem so its
 * options show, and a tap passes the filtered results and index to onOpenSong.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

import br.com.lorvaren.data.SearchResult

class ArtistScreenTapGestures(
    private val item: SearchResult,
    private val optionsItem: MutableState<SearchResult?>,
    private val onOpenSong: (List<SearchResult>, Int) -> Unit,
    private val filteredArtistResults: List<SearchResult>,
    private val index: Int
) : suspend (PointerInputScope) -> Unit {

    override suspend fun invoke(scope: PointerInputScope) {
        // detectTapGestures keeps listening and suspends until the pointer input coroutine is
        // cancelled.
        scope.detectTapGestures(
            onLongPress = ArtistScreenOptionsPress(item, optionsItem),
            onTap = ArtistScreenOpenSong(onOpenSong, filteredArtistResults, index)
        )
    }
}
