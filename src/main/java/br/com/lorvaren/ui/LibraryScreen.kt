/*
 * Renders the library screen: a header, a horizontally scrolling tab row, an optional status
 * message and a body chosen by state.section, all read from a LibraryViewModel.UiState and
 * reported back only through callbacks. The screen keeps just two pieces of local state: the draft
 * name for a new repertoire and the song picked for the add-to-repertoire dialog. The favorites,
 * offline and recent tabs share one song list, and tapping a song passes the song, the whole list
 * it came from and its index, so the receiver gets the surrounding sequence as well. Repertoires
 * have two modes, switched by state.selectedRepertoire: a list with a create field when none is
 * selected, and that repertoire's songs when one is.
 */
package br.com.lorvaren.ui

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.lorvaren.data.Repertoire
import br.com.lorvaren.data.SearchResult

/**
 * Stateless apart from the two remembered values below; every change to favorites, repertoires or
 * the current section goes out through a callback and comes back as a new state, so nothing here
 * updates until the caller recomposes with that state.
 */
@Composable
fun LibraryScreen(
    state: LibraryViewModel.UiState,
    onBack: () -> Unit,
    onSection: (LibrarySection) -> Unit,
    onOpenSong: (SearchResult, List<SearchResult>, Int) -> Unit,
    onBrowseArtist: (String) -> Unit,
    onToggleSongFavorite: (SearchResult) -> Unit,
    onToggleArtistFavorite: (String) -> Unit,
    onCreateRepertoire: (String) -> Unit,
    onOpenRepertoire: (Repertoire) -> Unit,
    onCloseRepertoire: () -> Unit,
    onAddToRepertoire: (Long, SearchResult) -> Unit,
    onRemoveFromRepertoire: (Long, SearchResult) -> Unit,
    onDeleteRepertoire: (Long) -> Unit
) {
    // Held here rather than inside RepertoireArea, so a half-typed name survives switching to
    // another tab and back while this screen stays composed. It is cleared only after
    // onCreateRepertoire has been called, and the name is passed exactly as typed, blank or not.
    var newRepertoireName by remember { mutableStateOf("") }
    // Any of the three song lists can set this; a non-null value is what shows the repertoire
    // picker dialog further down. It returns to null on dismiss, on the close button, or right
    // after a song is added.
    var addTarget by remember { mutableStateOf<SearchResult?>(null) }

    Column(Modifier.fillMaxSize().padding(14.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { backLabel() }
            Column(Modifier.weight(1f)) {
                Text("Minha biblioteca", fontSize = 25.sp, fontWeight = FontWeight.ExtraBold)
                Text(
                    "Favoritos, artistas, offline, histórico e repertórios",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        // The current section is passed so the tab row can draw it as selected; switching tabs
        // only calls onSection and relies on the caller to change state.section.
        LibraryTabs(state.section, onSection)
        Spacer(Modifier.height(10.dp))

        // A message made only of whitespace counts as blank, so it hides the line and its spacer
        // just like an empty one.
        if (state.message.isNotBlank()) {
            Text(
                state.message,
                color = MaterialTheme.colorScheme.primary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(7.dp))
        }

        // All three song sections get the same favoriteSongUrls set, so a song's star looks the
        // same whichever list it appears in.
        when (state.section) {
            LibrarySection.FAVORITES -> SongList(
                list = state.favoriteSongs,
                favoriteUrls = state.favoriteSongUrls,
                empty = "Você ainda não favoritou nenhuma música.",
                onOpenSong = onOpenSong,
                onToggleSongFavorite = onToggleSongFavorite,
                onChooseRepertoire = { addTarget = it }
            )

            LibrarySection.OFFLINE -> SongList(
                list = state.offlineSongs,
                favoriteUrls = state.favoriteSongUrls,
                empty = "Abra uma cifra uma vez para ela ficar disponível offline.",
                onOpenSong = onOpenSong,
                onToggleSongFavorite = onToggleSongFavorite,
                onChooseRepertoire = { addTarget = it }
            )

            LibrarySection.RECENT -> SongList(
                list = state.recentSongs,
                favoriteUrls = state.favoriteSongUrls,
                empty = "Seu histórico aparecerá aqui.",
                onOpenSong = onOpenSong,
                onToggleSongFavorite = onToggleSongFavorite,
                onChooseRepertoire = { addTarget = it }
            )

            // Artists are plain names, so only browsing and unfavoriting are offered; there is no
            // add-to-repertoire action here.
            LibrarySection.ARTISTS -> ArtistList(
                artists = state.favoriteArtists,
                onBrowseArtist = onBrowseArtist,
                onToggleArtistFavorite = onToggleArtistFavorite
            )

            // Gets the whole state because it reads the repertoire list, the selected repertoire
            // and that repertoire's songs. The onCreate wrapper hands the current draft to the
            // caller first and then clears it, so the field empties whether or not creation
            // succeeds.
            LibrarySection.REPERTOIRES -> RepertoireArea(
                state = state,
                newName = newRepertoireName,
                onNameChange = { newRepertoireName = it },
                onCreate = {
                    onCreateRepertoire(newRepertoireName)
                    newRepertoireName = ""
                },
                onOpenRepertoire = onOpenRepertoire,
                onClose = onCloseRepertoire,
                onOpenSong = onOpenSong,
                onRemoveFromRepertoire = onRemoveFromRepertoire,
                onDeleteRepertoire = onDeleteRepertoire
            )
        }
    }

    // Dialog for picking the repertoire the chosen song is added to
    addTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { addTarget = null },
            confirmButton = { TextButton(onClick = { addTarget = null }) { dialogCloseLabel() } },
            title = { dialogTitle() },
            text = {
                Column {
                    // The dialog names the song being added so the user can see which card opened
                    // it.
                    Text(target.title, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(10.dp))
                    // With no repertoires the dialog shows only a hint and the close button;
                    // addTarget stays set until the user dismisses it.
                    if (state.repertoires.isEmpty()) {
                        Text("Crie primeiro um repertório na aba Repertórios.")
                    } else {
                        // One button per repertoire, in state order; a tap passes the repertoire
                        // id and the song, then clears addTarget, which closes the dialog in the
                        // same click.
                        state.repertoires.forEach { repertoire ->
                            TextButton(
                                onClick = {
                                    onAddToRepertoire(repertoire.id, target)
                                    addTarget = null
                                }
                            ) {
                                repertoireLabel(repertoire)
                            }
                        }
                    }
                }
            }
        )
    }
}

/**
 * Draws one button per section in the order listed here, which is independent of how
 * LibrarySection declares its values.
 */
@Composable
private fun LibraryTabs(section: LibrarySection, onSection: (LibrarySection) -> Unit) {
    val tabs = listOf(
        LibrarySection.FAVORITES to "★ Músicas",
        LibrarySection.ARTISTS to "Artistas",
        LibrarySection.OFFLINE to "Offline",
        LibrarySection.RECENT to "Recentes",
        LibrarySection.REPERTOIRES to "Repertórios"
    )
    // Horizontal scrolling lets the five labels overflow a narrow screen instead of wrapping or
    // squeezing.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top
    ) {
        tabs.forEach { (item, label) ->
            if (item == section) {
                // The active tab is a filled button with an empty click handler, so tapping it
                // again never calls onSection.
                Button(onClick = {}) { Text(label, fontSize = 11.sp) }
            } else {
                OutlinedButton(onClick = { onSection(item) }) { Text(label, fontSize = 11.sp) }
            }
        }
    }
}

/**
 * Shared body of the favorites, offline and recent tabs; the caller supplies the list, its
 * empty-state text and the callbacks.
 */
@Composable
private fun SongList(
    list: List<SearchResult>,
    favoriteUrls: Set<String>,
    empty: String,
    onOpenSong: (SearchResult, List<SearchResult>, Int) -> Unit,
    onToggleSongFavorite: (SearchResult) -> Unit,
    onChooseRepertoire: (SearchResult) -> Unit
) {
    // An empty list shows the centred message and returns early, so the LazyColumn is never
    // composed with zero items.
    if (list.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(empty, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Items are keyed by url, so urls must be unique within one list (duplicate keys make
        // LazyColumn throw), and the remembered press state stays with its song when the list
        // reorders.
        itemsIndexed(list, key = { _, item -> item.url }) { index, item ->
            val pressInteraction = remember { MutableInteractionSource() }
            // Reads pressed state from the same interaction source handed to clickable below, so
            // holding a finger on the card drives the scale.
            val isPressed by pressInteraction.collectIsPressedAsState()
            // Pressing shrinks the card to 98.5 percent with a low-bounce spring; on a 300 dp wide
            // card that is about 4.5 dp narrower, and releasing springs back to 1.
            val scale by animateFloatAsState(
                targetValue = if (isPressed) 0.985f else 1f,
                animationSpec = spring(
                    dampingRatio = Spring.DampingRatioLowBouncy,
                    stiffness = Spring.StiffnessMediumLow
                ),
                label = "LibrarySongListScale"
            )
            // The scale is applied in graphicsLayer, so only drawing shrinks and neighbouring
            // cards do not move; indication is null, which turns off the default ripple and leaves
            // the scale as the only press feedback.
            PlayerCard(
                Modifier
                    .fillMaxWidth()
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                    }
                    .clickable(
                        interactionSource = pressInteraction,
                        indication = null
                    ) { onOpenSong(item, list, index) },
                alpha = 0.74f
            ) {
                Column(Modifier.padding(11.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(item.title, fontWeight = FontWeight.Bold, maxLines = 2)
                            Spacer(Modifier.height(4.dp))
                            Text(
                                item.artist,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp,
                                maxLines = 1
                            )
                        }
                        // The description sits on the button while the icon's own description is
                        // null, so a screen reader announces the action once instead of twice.
                        IconButton(
                            onClick = { onToggleSongFavorite(item) },
                            modifier = Modifier.semantics { contentDescription = "Favoritar música ${item.title}" }
                        ) {
                            // Favorite status comes from membership in favoriteUrls rather than
                            // from the item, so toggling shows up as soon as the caller sends a
                            // new set.
                            SongFavoriteIcon(
                                contentDescription = null,
                                selected = item.url in favoriteUrls,
                                modifier = Modifier.size(24.dp)
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Only records the song in the parent's addTarget; the actual add happens in
                    // the dialog once a repertoire is picked.
                    TextButton(onClick = { onChooseRepertoire(item) }) {
                        addRepertoireLabel()
                    }
                }
            }
        }
    }
}

/**
 * Lists favorite artists by name; tapping a card browses that artist and the star removes them
 * from favorites.
 */
@Composable
private fun ArtistList(
    artists: List<String>,
    onBrowseArtist: (String) -> Unit,
    onToggleArtistFavorite: (String) -> Unit
) {
    if (artists.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                "Favorite um artista nos resultados ou dentro de uma cifra.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        return
    }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The name itself is the key, so two entries with the same name would collide; names must
        // be distinct.
        itemsIndexed(artists, key = { _, item -> item }) { index, artist ->
            val pressInteraction = remember { MutableInteractionSource() }
            val isPressed by pressInteraction.collectIsPressedAsState()
            val scale by animateFloatAsState(
                targetValue = if (isPressed) 0.985f else 1f,
                animationSpec = spring(
                    dampingRatio = Spring.DampingRatioLowBouncy,
                    stiffness = Spring.StiffnessMediumLow
                ),
                label = "LibraryArtistListScale"
            )
            PlayerCard(
                Modifier
                    .fillMaxWidth()
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                    }
                    .clickable(
                        interactionSource = pressInteraction,
                        indication = null
                    ) { onBrowseArtist(artist) },
                alpha = 0.74f
            ) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("★ $artist", fontWeight = FontWeight.ExtraBold)
                        Text(
                            "Tocar todas as músicas",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp
                        )
                    }
                    IconButton(
                        onClick = { onToggleArtistFavorite(artist) },
                        modifier = Modifier.semantics { contentDescription = "Remover artista $artist dos favoritos" }
                    ) {
                        // Always drawn as selected because every artist in this list is a
                        // favorite; the button's description describes the tap as a removal.
                        SongFavoriteIcon(
                            contentDescription = null,
                            selected = true,
                            modifier = Modifier.size(24.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows either the repertoire overview with a create row, or the contents of
 * state.selectedRepertoire, never both.
 */
@Composable
private fun RepertoireArea(
    state: LibraryViewModel.UiState,
    newName: String,
    onNameChange: (String) -> Unit,
    onCreate: () -> Unit,
    onOpenRepertoire: (Repertoire) -> Unit,
    onClose: () -> Unit,
    onOpenSong: (SearchResult, List<SearchResult>, Int) -> Unit,
    onRemoveFromRepertoire: (Long, SearchResult) -> Unit,
    onDeleteRepertoire: (Long) -> Unit
) {
    // Copied into a local val so the null check below lets the detail branch use selected as
    // non-null.
    val selected = state.selectedRepertoire
    if (selected == null) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = newName,
                onValueChange = onNameChange,
                modifier = Modifier.weight(1f),
                singleLine = true,
                label = { repertoireNameLabel() }
            )
            Spacer(Modifier.width(8.dp))
            // The button is always enabled; it just forwards whatever newName holds at the time of
            // the tap.
            Button(onClick = onCreate) { createLabel() }
        }
        Spacer(Modifier.height(12.dp))
        // The create row stays visible even with no repertoires, so the first one can be made from
        // this empty state.
        if (state.repertoires.isEmpty()) {
            Text(
                "Crie repertórios para ensaio, culto, show ou qualquer sequência de músicas.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        } else {
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keyed by repertoire id, so two repertoires may share a name without clashing.
                itemsIndexed(state.repertoires, key = { _, item -> item.id }) { index, item ->
                    val pressInteraction = remember { MutableInteractionSource() }
                    val isPressed by pressInteraction.collectIsPressedAsState()
                    val scale by animateFloatAsState(
                        targetValue = if (isPressed) 0.985f else 1f,
                        animationSpec = spring(
                            dampingRatio = Spring.DampingRatioLowBouncy,
                            stiffness = Spring.StiffnessMediumLow
                        ),
                        label = "LibraryRepertoireListScale"
                    )
                    PlayerCard(
                        Modifier
                            .fillMaxWidth()
                            .graphicsLayer {
                                scaleX = scale
                                scaleY = scale
                            }
                            .clickable(
                                interactionSource = pressInteraction,
                                indication = null
                            ) { onOpenRepertoire(item) },
                        alpha = 0.74f
                    ) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("♫", color = MaterialTheme.colorScheme.primary, fontSize = 19.sp)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(item.name, fontWeight = FontWeight.Bold, maxLines = 1)
                                Text("Abrir repertório", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
        }
        // Ends the overview branch so the detail view below is only composed when a repertoire is
        // selected.
        return
    }

    // Header of the open repertoire: closing goes back to the overview through the caller, and the
    // delete button passes only the id.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onClose) { closeLabel() }
        Column(Modifier.weight(1f)) {
            Text(selected.name, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp)
            Text("Toque em uma música para iniciar a sequência.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
        // Delete is sent at once on tap; this screen shows no confirmation step before calling
        // onDeleteRepertoire.
        TextButton(onClick = { onDeleteRepertoire(selected.id) }) { deleteLabel() }
    }
    HorizontalDivider()
    Spacer(Modifier.height(8.dp))
    // An empty repertoire shows a hint instead of the list; the header and divider stay so it can
    // still be closed or deleted.
    if (state.repertoireSongs.isEmpty()) {
        Text(
            "Este repertório ainda está vazio. Adicione músicas usando o botão ＋.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    } else {
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed by url, so a given song must appear at most once in the repertoire songs shown
            // here.
            itemsIndexed(state.repertoireSongs, key = { _, item -> item.url }) { index, item ->
                PlayerCard(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onOpenSong(item, state.repertoireSongs, index) },
                    alpha = 0.74f
                ) {
                    Row(Modifier.padding(11.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // Numbering is one-based for display; the song at index 2 is shown as
                            // "3. " followed by its title.
                            Text("${index + 1}. ${item.title}", fontWeight = FontWeight.Bold, maxLines = 2)
                            Spacer(Modifier.height(4.dp))
                            Text(item.artist, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
                        }
                        // Removal identifies the repertoire by id and passes the song object; the
                        // list only changes once the caller sends updated repertoireSongs.
                        TextButton(onClick = { onRemoveFromRepertoire(selected.id, item) }) {
                            removeLabel()
                        }
                    }
                }
            }
        }
    }
}
