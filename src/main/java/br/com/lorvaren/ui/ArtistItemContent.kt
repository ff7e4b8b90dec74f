/*
 * Renders one artist search result as a tappable card and turns pointer gestures on it into one of
 * two actions. A quick tap calls onOpenSong with the tapped row's URL and, as JSON built by
 * toPlaylistSongsJson, the filtered list rotated so that it starts at that row. A press held past
 * the system long-press timeout instead writes the row into optionsItem, state shared with the
 * caller. A press that moves past touch slop does neither. The card body itself comes from
 * ArtistResultCardContent.
 */
package br.com.lorvaren.ui

import android.view.ViewConfiguration
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import br.com.lorvaren.data.SearchResult
import org.json.JSONArray
import org.json.JSONObject

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.ArtistItemContent(
    items: List<SearchResult>,
    index: Int,
    onOpenSong: (String, String) -> Unit,
    filteredArtistResults: List<SearchResult>,
    optionsItem: MutableState<SearchResult?>,
) {
    // The shown row comes from items, but the play order is built from filteredArtistResults, so
    // index must be valid for items.
    val result = items[index]
    // The pointerInput keys and the remember keys restart and rebuild the gesture handler whenever
    // the row, callback, filtered list or index changes, so a tap never acts on stale values.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .pointerInput(
                result.url, onOpenSong, filteredArtistResults, index,
                block = remember<suspend PointerInputScope.() -> Unit>(
                    result,
                    onOpenSong,
                    filteredArtistResults,
                    index,
                ) {
                    {
                        // Tap opens the song list starting here; long press shows the item's options.
                        coroutineScope {
                            awaitEachGesture {
                                // requireUnconsumed = false lets the card track the press even
                                // when another handler has already consumed the down event.
                                val down = awaitFirstDown(requireUnconsumed = false)
                                var canceled = false
                                var longPressTriggered = false
                                // The timer runs beside the event loop in the same coroutineScope.
                                // If it finishes before release or movement, it marks the long
                                // press, consumes the down event and publishes the row as the
                                // options target.
                                val longPressJob = launch {
                                    delay(ViewConfiguration.getLongPressTimeout().toLong())
                                    longPressTriggered = true
                                    down.consume()
                                    optionsItem.value = result
                                }
                                try {
                                    while (true) {
                                        // The Initial pass lets the card see moves and releases
                                        // before child handlers can consume them.
                                        val event = awaitPointerEvent(PointerEventPass.Initial)
                                        val change =
                                            event.changes.firstOrNull { it.id == down.id }
                                                ?: break
                                        // When the pointer lifts, or drops out of the event
                                        // entirely, the loop ends as an ordinary release.
                                        if (!change.pressed) break
                                        // Moving farther than touch slop, as in a scroll drag,
                                        // cancels both the tap and the pending long press.
                                        if (
                                            (change.position - down.position).getDistance() > viewConfiguration.touchSlop
                                        ) {
                                            canceled = true
                                            longPressJob.cancel()
                                            break
                                        }
                                    }
                                } finally {
                                    // Stops the timer on every exit from the loop, including when
                                    // the gesture coroutine itself is cancelled.
                                    longPressJob.cancel()
                                }
                                // A release after the long press has fired opens nothing, so one
                                // press never does both actions.
                                if (!canceled && !longPressTriggered) {
                                    // Finds the tapped row in the filtered list by URL. If it is
                                    // not there, the row's own index is used instead.
                                    val currentIndex = filteredArtistResults.indexOfFirst {
                                        it.url == result.url
                                    }.takeIf { it >= 0 } ?: index
                                    // This rotates the list to begin at the tapped row. For
                                    // example, filtered [A, B, C, D] with C at index 2 becomes [C,
                                    // D, A, B].
                                    val orderedRows = filteredArtistResults.drop(currentIndex) +
                                            filteredArtistResults.take(currentIndex)
                                    // Every row in the JSON is given the tapped row's artist.
                                    onOpenSong(
                                        orderedRows.first().url,
                                        orderedRows.toPlaylistSongsJson(result.artist),
                                    )
                                }
                            }
                        }
                    }
                }),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.86f),
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        ArtistResultCardContent(result)
    }
}

/** The rows as a JSON array of {title, url, artist}, each row under the given artist. */
internal fun List<SearchResult>.toPlaylistSongsJson(artist: String): String =
    JSONArray(map { JSONObject().put("title", it.title).put("url", it.url).put("artist", artist) }).toString()
