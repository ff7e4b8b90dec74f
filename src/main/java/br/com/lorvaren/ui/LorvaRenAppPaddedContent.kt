/*
 * Switches the app's scaffold content between the home screens and the open-song reader, using
 * shared Compose state instead of a navigation library. The owner passes in the view models, their
 * state snapshots and the mutable holders. invoke reads them on every recomposition and gives each
 * screen lambdas that write back to homeDestination, mainMenuOpen and settingsOpen, or call
 * view-model methods. An open song takes precedence over homeDestination, which stays unchanged
 * underneath and shows again once selected is null. The loading overlay and side menu come last in
 * the same Box, so they draw above whichever screen is showing.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import br.com.lorvaren.data.SearchResult
import kotlinx.coroutines.flow.drop

/**
 * Scaffold content of the app: the current home screen or the open song,
 * the loading overlay and the side menu.
 */
internal class LorvaRenAppPaddedContent(
    private val appGradient: Brush,
    private val vm: MainViewModel,
    private val libraryVm: LibraryViewModel,
    private val mainMenuOpen: MutableState<Boolean>,
    private val homeDestination: MutableState<HomeDestination>,
    private val voiceVm: VoiceCoachViewModel,
    private val onRequestMicrophone: (() -> Unit) -> Unit,
    private val chordVm: ChordRecognizerViewModel,
    private val tunerVm: TunerViewModel,
    private val setReaderFontScale: (Float) -> Unit,
    private val setLyricBold: (Boolean) -> Unit,
    private val setLyricItalic: (Boolean) -> Unit,
    private val setChordBold: (Boolean) -> Unit,
    private val setChordItalic: (Boolean) -> Unit,
    private val state: State<MainViewModel.UiState>,
    private val toggleTheme: () -> Unit,
    private val setColorTheme: (AppColorTheme) -> Unit,
    private val settingsOpen: MutableState<Boolean>,
    private val libraryState: State<LibraryViewModel.UiState>,
    private val voiceState: State<VoiceCoachViewModel.UiState>,
    private val chordState: State<ChordRecognizerViewModel.UiState>,
    private val tunerState: State<TunerViewModel.UiState>,
    private val readerFontScale: MutableState<Float>,
    private val lyricBold: MutableState<Boolean>,
    private val lyricItalic: MutableState<Boolean>,
    private val chordBold: MutableState<Boolean>,
    private val chordItalic: MutableState<Boolean>,
    private val darkTheme: MutableState<Boolean>,
    private val colorTheme: MutableState<AppColorTheme>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Invoked with the scaffold's inner padding. The background is applied before the padding,
        // so the gradient fills the whole area, including the inset, while the screens are laid
        // out inside it.
        // A home screen is done with the notice and the library's message once another one opens;
        // the first value, also the one a recreated activity starts on, clears nothing.
        LaunchedEffect(Unit) {
            // The effect is keyed on Unit, so recomposition does not restart the collector.
            // snapshotFlow emits only when the value actually changes, so assigning the current
            // destination again clears nothing.
            snapshotFlow { homeDestination.value }.drop(1).collect { vm.clearNotice(); libraryVm.clearMessage() }
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(appGradient)
                .padding(padding),
            contentAlignment = Alignment.TopStart
        ) {
            // While a song is open, homeDestination is not read here. A destination written during
            // reading appears only after selected returns to null.
            if (state.value.selected == null) {
                // No song open: show the chosen home screen.
                when (homeDestination.value) {
                    HomeDestination.SEARCH -> {
                        // The menu lambda only raises mainMenuOpen. The menu is visible only while
                        // the search screen is current and no song is open; see showMenu below.
                        SearchScreen(
                            state.value,
                            libraryState.value,
                            vm,
                            libraryVm,
                            { mainMenuOpen.value = true },
                            { item: SearchResult ->
                                openArtistFromSearch(vm, mainMenuOpen, homeDestination, item)
                            }
                        )
                    }

                    HomeDestination.ARTIST -> {
                        ArtistScreen(
                            state.value,
                            libraryState.value,
                            {
                                // closeArtist runs before the destination flips back. The flip
                                // also triggers the collector above, which clears the notice and
                                // the library message.
                                vm.closeArtist()
                                homeDestination.value = HomeDestination.SEARCH
                            },
                            { items: List<SearchResult>, index: Int ->
                                vm.openQueue(items, index)
                            },
                            vm::saveOffline,
                            libraryVm::toggleSongFavorite,
                            libraryVm::toggleArtistFavorite
                        )
                    }

                    HomeDestination.LIBRARY -> {
                        // The tapped result passed as the first argument is discarded; only the
                        // queue and the index reach openQueue.
                        LibraryScreen(
                            libraryState.value,
                            { homeDestination.value = HomeDestination.SEARCH },
                            libraryVm::setSection,
                            { _: SearchResult, queue: List<SearchResult>, index: Int ->
                                vm.openQueue(queue, index)
                            },
                            { artist: String ->
                                openArtistFromLibrary(vm, homeDestination, artist)
                            },
                            libraryVm::toggleSongFavorite,
                            libraryVm::toggleArtistFavorite,
                            libraryVm::createRepertoire,
                            libraryVm::openRepertoire,
                            libraryVm::closeRepertoire,
                            libraryVm::addToRepertoire,
                            libraryVm::removeFromRepertoire,
                            libraryVm::deleteRepertoire
                        )
                    }

                    HomeDestination.VOICE -> {
                        VoiceCoachScreen(
                            voiceState.value,
                            {
                                // The voice session is stopped before returning to search, so
                                // leaving by the back action never leaves capture running.
                                voiceVm.stop()
                                homeDestination.value = HomeDestination.SEARCH
                            },
                            { onRequestMicrophone(voiceVm::start) },
                            voiceVm::stop,
                            voiceVm::setSection,
                            voiceVm::resetSessionRange,
                            voiceVm::shiftTrainingTarget,
                            voiceVm::setHarmonyInterval,
                            voiceVm::setCompareToneA,
                            voiceVm::setCompareToneB
                        )
                    }

                    HomeDestination.CHORDS -> {
                        ChordRecognizerScreen(
                            chordState.value,
                            {
                                // The same stop-then-navigate order as the voice screen.
                                chordVm.stop()
                                homeDestination.value = HomeDestination.SEARCH
                            },
                            { onRequestMicrophone(chordVm::start) },
                            chordVm::stop,
                            chordVm::clearHistory
                        )
                    }

                    HomeDestination.TUNER -> {
                        TunerScreen(
                            tunerState.value,
                            {
                                // The same stop-then-navigate order, for the tuner.
                                tunerVm.stop()
                                homeDestination.value = HomeDestination.SEARCH
                            },
                            { onRequestMicrophone(tunerVm::start) },
                            tunerVm::stop,
                            tunerVm::setMode,
                            tunerVm::selectString,
                            tunerVm::setReferenceA4
                        )
                    }
                }
            } else {
                // selected is read again from state, so the checks below keep their null-safe
                // chains. The trailing == true turns a missing URL or artist into false.
                val selected = state.value.selected
                // Song favourites match on the exact source URL.
                val songFavorite = selected?.sourceUrl
                    ?.let { libraryState.value.favoriteSongUrls.contains(it) } == true
                // Artist favourites ignore case, so a favourite stored as "ana" marks an open song
                // by "Ana".
                val artistFavorite = selected?.artist
                    ?.let { artist ->
                        libraryState.value.favoriteArtists.any { it.equals(artist, ignoreCase = true) }
                    } == true
                CifraScreen(
                    state.value,
                    {
                        // The library is refreshed after leaving the reader, so the next library
                        // view reloads its state.
                        vm.backToSearch()
                        libraryVm.refresh()
                    },
                    { onRequestMicrophone(vm::startListening) },
                    vm::stopListening,
                    vm::setConfidenceMode,
                    vm::applySuggestedTone,
                    vm::restoreOriginal,
                    vm::openVersion,
                    vm::setInstrument,
                    vm::applyManualTone,
                    vm::applyCapoSuggestion,
                    vm::setContentZoom,
                    vm::setAutoScrollSpeedIndex,
                    readerFontScale.value,
                    setReaderFontScale,
                    lyricBold.value,
                    lyricItalic.value,
                    chordBold.value,
                    chordItalic.value,
                    setLyricBold,
                    setLyricItalic,
                    setChordBold,
                    setChordItalic,
                    vm::saveLocalEdit,
                    vm::clearLocalEdit,
                    vm::previousInQueue,
                    vm::nextInQueue,
                    { artist: String ->
                        openArtistFromSong(vm, state, mainMenuOpen, homeDestination, artist)
                    },
                    songFavorite,
                    artistFavorite,
                    {
                        // The song is read at click time rather than from the captured selected
                        // value. The toggle therefore applies to whatever song is open when
                        // tapped, and does nothing if none is.
                        val current = state.value.selected
                        if (current != null) {
                            // The SearchResult is rebuilt from the open song's title, URL and
                            // artist, plus a fixed source label.
                            libraryVm.toggleSongFavorite(
                                SearchResult(current.title, current.sourceUrl, "Cifra Club", current.artist)
                            )
                        }
                    },
                    { toggleSelectedArtistFavorite(libraryVm, state) }
                )
            }
            // The overlay is emitted after the screen content, so it is drawn over either the home
            // screen or the reader.
            if (state.value.opening) {
                // Dimmed overlay with a spinner while a song is loading.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.3f)),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }
            // mainMenuOpen alone does not decide visibility. If a song opens while the flag is
            // still true, the menu hides. On return to search with the flag unchanged, it shows
            // again.
            val showMenu = mainMenuOpen.value &&
                state.value.selected == null &&
                homeDestination.value == HomeDestination.SEARCH
            // Every navigation or settings action lowers mainMenuOpen before acting; the two theme
            // callbacks leave the menu open.
            HomeSideMenu(
                showMenu,
                darkTheme.value,
                colorTheme.value,
                toggleTheme,
                setColorTheme,
                { openLibraryFromMenu(libraryVm, mainMenuOpen, homeDestination) },
                {
                    mainMenuOpen.value = false
                    homeDestination.value = HomeDestination.VOICE
                },
                {
                    mainMenuOpen.value = false
                    homeDestination.value = HomeDestination.TUNER
                },
                {
                    mainMenuOpen.value = false
                    homeDestination.value = HomeDestination.CHORDS
                },
                {
                    // Only the shared flag is raised here; the settings UI is driven by whoever
                    // reads settingsOpen.
                    mainMenuOpen.value = false
                    settingsOpen.value = true
                },
                { mainMenuOpen.value = false }
            )
        }
    }

    private companion object {
        /**
         * Used only from the search screen. It closes the menu, then switches to the artist screen
         * before asking the view model to load the artist, passing the result's URL along.
         */
        private fun openArtistFromSearch(
            vm: MainViewModel,
            mainMenuOpen: MutableState<Boolean>,
            homeDestination: MutableState<HomeDestination>,
            item: SearchResult,
        ) {
            mainMenuOpen.value = false
            homeDestination.value = HomeDestination.ARTIST
            vm.openArtist(item.artist, item.url)
        }

        /**
         * Only the artist name reaches openArtist here. The menu is left alone because it cannot
         * be showing while the library screen is current.
         */
        private fun openArtistFromLibrary(
            vm: MainViewModel,
            homeDestination: MutableState<HomeDestination>,
            artist: String,
        ) {
            homeDestination.value = HomeDestination.ARTIST
            vm.openArtist(artist)
        }

        private fun openArtistFromSong(
            vm: MainViewModel,
            uiState: State<MainViewModel.UiState>,
            mainMenuOpen: MutableState<Boolean>,
            homeDestination: MutableState<HomeDestination>,
            artist: String,
        ) {
            // The URL is captured before backToSearch is called, so it belongs to the song being
            // left, whatever backToSearch changes in the state.
            val sourceUrl = uiState.value.selected?.sourceUrl

            mainMenuOpen.value = false
            // The artist screen is drawn only once selected is null, so the reader is closed in
            // the same handler that switches the destination.
            vm.backToSearch()
            homeDestination.value = HomeDestination.ARTIST
            vm.openArtist(artist, sourceUrl)
        }

        private fun toggleSelectedArtistFavorite(
            libraryVm: LibraryViewModel,
            uiState: State<MainViewModel.UiState>,
        ) {
            // A missing or blank artist, such as "  ", makes the toggle a no-op instead of storing
            // an empty favourite.
            val artist = uiState.value.selected?.artist?.takeIf { it.isNotBlank() }

            if (artist != null) {
                libraryVm.toggleArtistFavorite(artist)
            }
        }

        private fun openLibraryFromMenu(
            libraryVm: LibraryViewModel,
            mainMenuOpen: MutableState<Boolean>,
            homeDestination: MutableState<HomeDestination>,
        ) {
            mainMenuOpen.value = false
            // The refresh is requested before the destination changes to LIBRARY, so the library
            // screen opens with a reload already under way.
            libraryVm.refresh()
            homeDestination.value = HomeDestination.LIBRARY
        }
    }
}
