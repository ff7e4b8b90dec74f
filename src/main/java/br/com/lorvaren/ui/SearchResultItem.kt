package br.com.lorvaren.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import br.com.lorvaren.data.Repertoire
import br.com.lorvaren.data.SearchResult

class SearchResultItem(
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
          searchResultCardContent(index, onOpenSong, result, state, onRemoveSong, selected)
      }
    }
}
