/*
 * Turns the cifra screen's mutable state holders into the plain values and callbacks that
 * SideToolsDrawer takes. It reads sideTool, smartStart and smartEnd when it composes and passes
 * their current values down, while the lambdas it builds write back to those states. Closing
 * clears sideTool, editing sets editorOpen, and presenting clears sideTool before turning on
 * presentationMode. The smart markers store cifraScrollState positions, and jumping launches an
 * animated scroll on scope that does nothing when no start is set.
 */
package br.com.lorvaren.ui

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import br.com.lorvaren.audio.AudioKeyDetector
import br.com.lorvaren.data.Cifra
import br.com.lorvaren.data.CifraExporter
import br.com.lorvaren.data.CifraVersion
import br.com.lorvaren.music.InstrumentMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun CifraScreenSideTools(
    state: MainViewModel.UiState,
    cifra: Cifra,
    songFavorite: Boolean,
    artistFavorite: Boolean,
    sideTool: MutableState<SideTool?>,
    onListen: () -> Unit,
    onStop: () -> Unit,
    onConfidenceMode: (AudioKeyDetector.ConfidenceMode) -> Unit,
    onSuggestedTone: (String) -> Unit,
    onRestore: () -> Unit,
    onVersion: (CifraVersion) -> Unit,
    onInstrument: (InstrumentMode) -> Unit,
    onManualTone: (String) -> Unit,
    onCapoSuggestion: (Int, String) -> Unit,
    readerFontScale: Float,
    lyricBold: Boolean,
    lyricItalic: Boolean,
    chordBold: Boolean,
    chordItalic: Boolean,
    onReaderFontScale: (Float) -> Unit,
    onLyricBold: (Boolean) -> Unit,
    onLyricItalic: (Boolean) -> Unit,
    onChordBold: (Boolean) -> Unit,
    onChordItalic: (Boolean) -> Unit,
    editorOpen: MutableState<Boolean>,
    onClearLocalEdit: () -> Unit,
    onToggleSongFavorite: () -> Unit,
    onToggleArtistFavorite: () -> Unit,
    presentationMode: MutableState<Boolean>,
    context: Context,
    smartStart: MutableState<Int?>,
    cifraScrollState: ScrollState,
    smartEnd: MutableState<Int?>,
    scope: CoroutineScope
) {
    // Arguments are positional, so their order must match SideToolsDrawer's parameters exactly;
    // swapping two callbacks of the same type would still compile but wire them wrongly. The end
    // marker is forced past the start, so with a start of 300 and a scroll position of 120 the end
    // becomes 301.
    SideToolsDrawer(
        sideTool.value,
        state,
        cifra,
        songFavorite,
        artistFavorite,
        smartStart.value,
        smartEnd.value,
        { sideTool.value = null },
        onListen,
        onStop,
        onConfidenceMode,
        onSuggestedTone,
        onRestore,
        onVersion,
        onInstrument,
        onManualTone,
        onCapoSuggestion,
        readerFontScale,
        lyricBold,
        lyricItalic,
        chordBold,
        chordItalic,
        onReaderFontScale,
        onLyricBold,
        onLyricItalic,
        onChordBold,
        onChordItalic,
        { editorOpen.value = true },
        onClearLocalEdit,
        onToggleSongFavorite,
        onToggleArtistFavorite,
        { sideTool.value = null; presentationMode.value = true },
        {
            // Shares the state's shownTone and shownContent rather than fields of cifra, alongside
            // the cifra's title and artist.
            CifraExporter.shareText(
                context,
                cifra.title,
                cifra.artist,
                state.shownTone,
                state.shownContent,
            )
        },
        {
            // Shares the same inputs as the text share, as a PDF.
            CifraExporter.sharePdf(
                context,
                cifra.title,
                cifra.artist,
                state.shownTone,
                state.shownContent,
            )
        },
        { smartStart.value = cifraScrollState.value },
        { smartEnd.value = cifraScrollState.value.coerceAtLeast(((smartStart.value ?: 0)) + 1) },
        { smartStart.value = null; smartEnd.value = null },
        { scope.launch { smartStart.value?.let { cifraScrollState.animateScrollTo(it) } } },
    )
}
