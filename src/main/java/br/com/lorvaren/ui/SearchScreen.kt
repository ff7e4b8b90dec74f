package br.com.lorvaren.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.lorvaren.data.SearchResult

@Composable
fun SearchScreen(
    state: MainViewModel.UiState,
    libraryState: LibraryViewModel.UiState,
    vm: MainViewModel,
    libraryVm: LibraryViewModel,
    onMenu: () -> Unit,
    onOpenArtist: (SearchResult) -> Unit
) {
    // Set by a long press on a result (SearchResultLongPress); non-null while its options are open.
    val optionsItem: MutableState<SearchResult?> = remember { mutableStateOf(null) }

    Column(Modifier.fillMaxSize().padding(14.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(
                onClick = onMenu,
                modifier = Modifier.semantics { contentDescription = "Abrir menu" }
            ) { Text("☰", fontSize = 22.sp) }
            Column(Modifier.weight(1f)) {
                Text("SOLA Captor", fontSize = 25.sp, fontWeight = FontWeight.ExtraBold)
                Text(
                    "Busque cifras por música ou artista",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        // The field shows the raw query held by the view model; setQuery debounces the search.
        OutlinedTextField(
            value = state.query,
            onValueChange = vm::setQuery,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("Buscar música ou artista") }
        )
        Spacer(Modifier.height(8.dp))

        // searching stays true through the full pass, while the quick results are already listed.
        if (state.searching) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text("Buscando cifras…", fontSize = 12.sp)
            }
            Spacer(Modifier.height(7.dp))
        }
        NoticeAndError(state)

        val results = state.searchResults
        if (results.isEmpty()) {
            // Below two characters nothing is searched, so the hint then asks for a query. While
            // searching or after an error, the lines above say enough.
            val hint = when {
                state.query.trim().length < 2 -> "Digite o nome de uma música ou artista."
                state.searching || state.error.isNotBlank() -> ""
                else -> "Nenhuma cifra encontrada."
            }
            if (hint.isNotEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        } else {
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The pipeline drops duplicate cifras, so urls are unique keys.
                items(
                    count = results.size,
                    key = SearchResultKey({ _, item -> item.url }, results),
                    contentType = SearchResultContentType(results)
                ) { index ->
                    // Tap opens the cifra (vm.open); long press sets optionsItem.
                    with(SearchResultItem(results, vm, optionsItem)) { Content(index) }
                }
            }
        }
    }

    optionsItem.value?.let { item ->
        val close = { optionsItem.value = null }
        val artistFavorite = item.artist.isNotBlank() &&
            libraryState.favoriteArtists.any { it.equals(item.artist, ignoreCase = true) }
        SongOptionsDialog(
            item = item,
            songFavorite = item.url in libraryState.favoriteSongUrls,
            onToggleSongFavorite = { libraryVm.toggleSongFavorite(item) },
            onSaveOffline = {
                vm.saveOffline(item)
                close()
            },
            onDismiss = close
        ) {
            // A blank artist can be neither favourited nor opened.
            if (item.artist.isNotBlank()) {
                TextButton(onClick = { libraryVm.toggleArtistFavorite(item.artist) }) {
                    with(SongOptionsDialogArtistFavoriteContent(artistFavorite)) { Content() }
                }
                TextButton(
                    onClick = {
                        close()
                        onOpenArtist(item)
                    }
                ) { Text("♪ Ver músicas de ${item.artist}") }
            }
            HorizontalDivider(Modifier.padding(vertical = 6.dp))
            dialogTitle()
            if (libraryState.repertoires.isEmpty()) {
                Text(
                    "Crie primeiro um repertório na Biblioteca.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            } else {
                // Each choice adds the song and closes the dialog in one tap.
                libraryState.repertoires.forEach { repertoire ->
                    TextButton(
                        onClick = {
                            libraryVm.addToRepertoire(repertoire.id, item)
                            close()
                        }
                    ) { repertoireLabel(repertoire) }
                }
            }
        }
    }
}

/**
 * Options of a long-pressed song, shared by the search and artist screens. The favourite label
 * flips with songFavorite, so the dialog stays open after a toggle; saving offline closes it in
 * the caller. more adds the caller's own entries below the common ones.
 */
@Composable
internal fun SongOptionsDialog(
    item: SearchResult,
    songFavorite: Boolean,
    onToggleSongFavorite: () -> Unit,
    onSaveOffline: () -> Unit,
    onDismiss: () -> Unit,
    more: @Composable ColumnScope.() -> Unit = {}
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { dialogCloseLabel() } },
        title = { Text(item.title.ifBlank { "Cifra" }, fontWeight = FontWeight.Bold, maxLines = 2) },
        text = {
            // Scrolls, since the repertoire choices can outgrow the dialog.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (item.artist.isNotBlank()) {
                    Text(item.artist, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    Spacer(Modifier.height(6.dp))
                }
                TextButton(onClick = onToggleSongFavorite) {
                    with(SongOptionsDialogSongFavoriteContent(songFavorite)) { Content() }
                }
                TextButton(onClick = onSaveOffline) { Text("⬇ Salvar para uso offline") }
                more()
            }
        }
    )
}

/** The main state's notice and error lines, each with its gap below; blank ones take no space. */
@Composable
internal fun NoticeAndError(state: MainViewModel.UiState) {
    if (state.notice.isNotBlank()) {
        Text(state.notice, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(7.dp))
    }
    if (state.error.isNotBlank()) {
        Text(state.error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        Spacer(Modifier.height(7.dp))
    }
}
