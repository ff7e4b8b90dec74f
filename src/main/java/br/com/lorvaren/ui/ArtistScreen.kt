/*
 * Shows one artist's songs from MainViewModel.UiState with an accent-insensitive filter, a
 * favourite toggle for the artist and a per-song options dialog. Data comes in through the two
 * states and leaves only through the callbacks. The screen's own state is the filter text and the
 * row whose options are open. A tap hands the filtered list and the row's index to onOpenSong, and
 * a long press opens SongOptionsDialog for that row.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.lorvaren.data.SearchResult

import java.text.Normalizer

@Composable
fun ArtistScreen(
    state: MainViewModel.UiState,
    libraryState: LibraryViewModel.UiState,
    onBack: () -> Unit,
    onOpenSong: (List<SearchResult>, Int) -> Unit,
    onSaveOffline: (SearchResult) -> Unit,
    onToggleSongFavorite: (SearchResult) -> Unit,
    onToggleArtistFavorite: (String) -> Unit
) {
    // Held with remember, so the filter is cleared when the screen leaves composition or the
    // activity is recreated.
    var filter by remember { mutableStateOf("") }
    // Set by a long press on a row (ArtistScreenOptionsPress); non-null while its options are open.
    val optionsItem: MutableState<SearchResult?> = remember { mutableStateOf(null) }
    // Accents and case are ignored, so "joao" finds "João".
    val filtered = remember(state.artistViewResults, filter) {
        // Recomputed only when the results or the filter change; a blank filter returns the list
        // itself, and "  João " becomes the needle "joao".
        val needle = foldForFilter(filter.trim())
        if (needle.isEmpty()) state.artistViewResults
        else state.artistViewResults.filter { foldForFilter(it.title).contains(needle) }
    }
    // A blank artist name is never a favourite; the match ignores case but not accents.
    val artistFavorite = state.artistViewName.isNotBlank() &&
        libraryState.favoriteArtists.any { it.equals(state.artistViewName, ignoreCase = true) }

    Column(Modifier.fillMaxSize().padding(14.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { backLabel() }
            Column(Modifier.weight(1f)) {
                Text(state.artistViewName, fontSize = 25.sp, fontWeight = FontWeight.ExtraBold, maxLines = 2)
                // The count is of all the artist's songs, not of the filtered ones.
                Text(
                    if (state.artistViewLoading) "Carregando músicas…" else "${state.artistViewResults.size} músicas",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
            }
            IconButton(
                onClick = { onToggleArtistFavorite(state.artistViewName) },
                modifier = Modifier.semantics { contentDescription = "Favoritar artista ${state.artistViewName}" }
            ) {
                // No description on the icon, as the button's semantics already name the action.
                SongFavoriteIcon(contentDescription = null, selected = artistFavorite, modifier = Modifier.size(24.dp))
            }
        }

        Spacer(Modifier.height(8.dp))
        // Every keystroke updates filter, which recomputes the filtered list above.
        OutlinedTextField(
            value = filter,
            onValueChange = { filter = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("Filtrar músicas") }
        )
        Spacer(Modifier.height(8.dp))

        // Saving offline reports through the main state's notice and error.
        NoticeAndError(state)

        // Loading wins over an error and an error over an empty list, so the empty-filter message
        // also shows when the artist has no songs and no error.
        when {
            state.artistViewLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }

            state.artistViewError.isNotBlank() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(state.artistViewError, color = MaterialTheme.colorScheme.error)
            }

            filtered.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Nenhuma música com esse nome.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            else -> LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                // The artist list holds each song once, so urls are unique keys.
                items(
                    count = filtered.size,
                    key = ArtistItemKey({ _, item -> item.url }, filtered),
                    contentType = ArtistItemContentType(filtered)
                ) { index ->
                    val item = filtered[index]
                    // Tap opens the filtered list as a queue at this row; long press sets
                    // optionsItem. The gestures restart whenever the list or the row's index
                    // changes, so a tap never uses a stale list.
                    val gestures = remember(item, filtered, index, onOpenSong) {
                        ArtistScreenTapGestures(item, optionsItem, onOpenSong, filtered, index)
                    }
                    // pointerInput restarts its gesture handling whenever the list, the index or
                    // the gesture object changes.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .pointerInput(filtered, index, gestures),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.86f)
                        ),
                        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
                    ) {
                        // ArtistResultCardContent draws the row; the card only adds shape, colour
                        // and gestures.
                        ArtistResultCardContent(item)
                    }
                }
            }
        }
    }

    // Drawn after the Column, so the dialog appears only while optionsItem holds a song and closes
    // by setting it back to null.
    optionsItem.value?.let { item ->
        val close = { optionsItem.value = null }
        // Saving offline also closes the dialog; toggling a favourite leaves it open, and its star
        // follows libraryState's url set on recomposition.
        SongOptionsDialog(
            item = item,
            songFavorite = item.url in libraryState.favoriteSongUrls,
            onToggleSongFavorite = { onToggleSongFavorite(item) },
            onSaveOffline = {
                onSaveOffline(item)
                close()
            },
            onDismiss = close
        )
    }
}

/** Strips accents (NFD marks) and case, for the artist filter's plain contains. */
private fun foldForFilter(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "")
        .lowercase()
