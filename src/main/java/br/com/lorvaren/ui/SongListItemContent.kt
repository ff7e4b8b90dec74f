/*
 * Draws one search result as a card in a lazily built song list, looking up the result by index in
 * items. Tapping the title and artist area opens the song and passes the songs list along with
 * that same index, which is the position in items and not necessarily in songs. Two buttons toggle
 * the favorite state and add the song to a repertoire, and the favorite button's content is built
 * from favoriteUrls.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.lorvaren.data.SearchResult

class SongListItemContent(
    private val items: List<SearchResult>,
    private val onOpen: (SearchResult, List<SearchResult>, Int) -> Unit,
    private val songs: List<SearchResult>,
    private val onToggleFavorite: (SearchResult) -> Unit,
    private val onAddToRepertoire: (SearchResult) -> Unit,
    private val favoriteUrls: Set<String>
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") itemScope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the caller must pass a position from this same
        // list.
        val song = items[index]
        Card(
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1 gives this column the width left over after the two buttons, and
                    // only this area opens the song.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clickable(onClick = { onOpen(song, songs, index) })
                    ) {
                        // Long titles wrap to two lines and then end with an ellipsis.
                        Text(
                            song.title,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            song.artist,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            maxLines = 1
                        )
                    }
                    TextButton(
                        onClick = { onToggleFavorite(song) },
                        content = songFavoriteIcon(favoriteUrls, song)
                    )
                    TextButton(
                        onClick = { onAddToRepertoire(song) },
                        content = { Text("+") }
                    )
                }
                // A blank or whitespace-only snippet adds no extra line.
                if (song.snippet.isNotBlank()) {
                    Text(song.snippet, color = MaterialTheme.colorScheme.primary, fontSize = 10.sp)
                }
            }
        }
    }
}
