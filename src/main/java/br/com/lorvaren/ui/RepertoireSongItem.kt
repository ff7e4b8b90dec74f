package br.com.lorvaren.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import br.com.lorvaren.data.Repertoire
import br.com.lorvaren.data.SearchResult

class RepertoireSongItem(
    val items: List<SearchResult>,
    val onOpenSong: (SearchResult, List<SearchResult>, Int) -> Unit,
    val state: LibraryViewModel.UiState,
    val onRemoveSong: (Repertoire, SearchResult) -> Unit,
    val selected: Repertoire?,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
      val result = items[index]
      // This card has no click handler of its own; the index goes on with the callbacks and the
      // selected repertoire.
      Card(Modifier.fillMaxWidth()) {
          repertoireSongCardContent(index, onOpenSong, result, state, onRemoveSong, selected)
      }
    }
}

/** A repertoire song: the title opens the repertoire's songs at index; the remove button shows while one is selected. */
@Composable
internal fun ColumnScope.repertoireSongCardContent(
    index: Int,
    onOpenSong: (SearchResult, List<SearchResult>, Int) -> Unit,
    result: SearchResult,
    state: LibraryViewModel.UiState,
    onRemoveSong: (Repertoire, SearchResult) -> Unit,
    selected: Repertoire?,
) {
    Row(Modifier.fillMaxWidth().padding(11.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            "${index + 1}. ${result.title}",
            Modifier.weight(1f).clickable { onOpenSong(result, state.repertoireSongs, index) },
            fontWeight = FontWeight.Bold,
            maxLines = 2
        )
        if (selected != null) TextButton(onClick = { onRemoveSong(selected, result) }) { removeLabel() }
    }
}
