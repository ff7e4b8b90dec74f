/*
 * Keeps the library screen's state in one StateFlow and keeps it in step with LibraryRepository
 * and CifraRepository. Each action runs on the IO dispatcher, writes through the repository, sets
 * a status message, and then calls refresh. refresh reloads favorites, offline songs, recents and
 * repertoires into a new copy of the state. openRepertoire, refresh, closeRepertoire and
 * deleteRepertoire all write selectedRepertoire and repertoireSongs, so any change to one of those
 * fields has to handle the others too.
 */
package br.com.lorvaren.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.lorvaren.data.CifraRepository
import br.com.lorvaren.data.LibraryRepository
import br.com.lorvaren.data.Repertoire
import br.com.lorvaren.data.SearchResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class LibraryViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Every change makes a new copy, so collectors always get a complete snapshot and never a
     * half-built one.
     */
    data class UiState(
        val section: LibrarySection = LibrarySection.FAVORITES,
        val favoriteSongs: List<SearchResult> = emptyList(),
        val favoriteSongUrls: Set<String> = emptySet(),
        val favoriteArtists: List<String> = emptyList(),
        val offlineSongs: List<SearchResult> = emptyList(),
        val recentSongs: List<SearchResult> = emptyList(),
        val repertoires: List<Repertoire> = emptyList(),
        val selectedRepertoire: Repertoire? = null,
        val repertoireSongs: List<SearchResult> = emptyList(),
        val message: String = ""
    )

    private val library = LibraryRepository(application)

    private val cifras = CifraRepository(application)
    /**
     * All writes go through update, which uses compare-and-set. Coroutines that finish at the same
     * time on IO threads do not overwrite each other's fields.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    init {
        /**
         * Until this first load finishes, collectors see the empty defaults.
         */
        refresh()
    }

    fun setSection(section: LibrarySection) {
        _state.update { it.copy(section = section, message = "") }
    }

    fun refresh() {
        // The reload runs in its own coroutine. A caller that is already inside a coroutine
        // continues without waiting for it.
        viewModelScope.launch(Dispatchers.IO) {
            val repertoires = library.listRepertoires()
            // The open repertoire stays selected only if it still exists.
            val selectedId = _state.value.selectedRepertoire?.id
            val selected = repertoires.firstOrNull { it.id == selectedId }
            // With no repertoire open, selectedId is null, selected stays null and the song list
            // is empty.
            val repertoireSongs = selected?.let { library.songsInRepertoire(it.id) }.orEmpty()
            _state.update {
                // The repository reads sit inside the update lambda. If another write wins the
                // compare-and-set, the lambda runs again and repeats every read.
                it.copy(
                    favoriteSongs = library.listFavoriteSongs(),
                    favoriteSongUrls = library.favoriteSongUrls(),
                    favoriteArtists = library.favoriteArtists(),
                    offlineSongs = cifras.listAll(),
                    recentSongs = library.listRecentSongs(),
                    repertoires = repertoires,
                    // A repertoire opened or closed while this ran keeps the newer choice.
                    selectedRepertoire = if (it.selectedRepertoire?.id == selectedId) selected else it.selectedRepertoire,
                    repertoireSongs = if (it.selectedRepertoire?.id == selectedId) repertoireSongs else it.repertoireSongs
                )
            }
        }
    }

    fun toggleSongFavorite(item: SearchResult) {
        viewModelScope.launch(Dispatchers.IO) {
            // The current value is read from storage, not from the state. For example, a stored
            // true leads to setSongFavorite(item, false) and the "removida" message.
            val isFavorite = library.isSongFavorite(item.url)
            library.setSongFavorite(item, !isFavorite)
            _state.update {
                it.copy(message = if (!isFavorite) "Música adicionada aos favoritos." else "Música removida dos favoritos.")
            }
            // The message is shown before the reloaded lists arrive.
            refresh()
        }
    }

    fun toggleArtistFavorite(name: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val isFavorite = library.isArtistFavorite(name)
            library.setArtistFavorite(name, !isFavorite)
            _state.update {
                it.copy(message = if (!isFavorite) "Artista adicionado aos favoritos." else "Artista removido dos favoritos.")
            }
            refresh()
        }
    }

    fun createRepertoire(name: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val id = library.createRepertoire(name)
            _state.update {
                // A negative id from createRepertoire means no repertoire was saved, so the
                // message asks for a name. refresh still runs in that case.
                it.copy(message = if (id >= 0) "Repertório salvo." else "Digite um nome para o repertório.")
            }
            refresh()
        }
    }

    fun openRepertoire(repertoire: Repertoire) {
        // The section switches only after the songs are loaded. This path does not call refresh,
        // so the other lists are not reloaded.
        viewModelScope.launch(Dispatchers.IO) {
            val songs = library.songsInRepertoire(repertoire.id)
            _state.update {
                it.copy(selectedRepertoire = repertoire, repertoireSongs = songs, section = LibrarySection.REPERTOIRES, message = "")
            }
        }
    }

    fun closeRepertoire() {
        // The state changes at once on the calling thread, with no coroutine.
        _state.update { it.copy(selectedRepertoire = null, repertoireSongs = emptyList(), message = "") }
    }

    fun addToRepertoire(repertoireId: Long, item: SearchResult) {
        viewModelScope.launch(Dispatchers.IO) {
            library.addToRepertoire(repertoireId, item)
            _state.update { it.copy(message = "Música adicionada ao repertório.") }
            refresh()
        }
    }

    fun removeFromRepertoire(repertoireId: Long, item: SearchResult) {
        viewModelScope.launch(Dispatchers.IO) {
            library.removeFromRepertoire(repertoireId, item.url)
            _state.update { it.copy(message = "Música removida do repertório.") }
            refresh()
        }
    }

    fun deleteRepertoire(repertoireId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            library.deleteRepertoire(repertoireId)
            // The selection is cleared whatever repertoire was open. The refresh that follows then
            // finds no selectedId.
            _state.update { it.copy(selectedRepertoire = null, repertoireSongs = emptyList(), message = "Repertório removido.") }
            refresh()
        }
    }

    fun clearMessage() {
        // Only the message is reset. The section, lists and selection are left as they are.
        _state.update { it.copy(message = "") }
    }
}
