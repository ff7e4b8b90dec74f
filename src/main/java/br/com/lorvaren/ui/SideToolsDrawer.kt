package br.com.lorvaren.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.lorvaren.audio.AudioKeyDetector
import br.com.lorvaren.data.Cifra
import br.com.lorvaren.data.CifraVersion
import br.com.lorvaren.music.CapoAdvisor
import br.com.lorvaren.music.ChordTransposer
import br.com.lorvaren.music.InstrumentMode
import kotlin.math.roundToInt

private val manualKeys = listOf("C", "C#", "D", "Eb", "E", "F", "F#", "G", "Ab", "A", "Bb", "B")

internal val SideTool.label: String
    get() = when (this) {
        SideTool.OPTIONS -> "Opções"
        SideTool.LISTEN -> "Ouvir"
        SideTool.MORE -> "Mais"
    }

/** The reader's side panel for the chosen tool; nothing while tool is null. A tap outside closes it. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SideToolsDrawer(
    tool: SideTool?,
    state: MainViewModel.UiState,
    cifra: Cifra,
    songFavorite: Boolean,
    artistFavorite: Boolean,
    smartStart: Int?,
    smartEnd: Int?,
    onClose: () -> Unit,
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
    onOpenEditor: () -> Unit,
    onClearLocalEdit: () -> Unit,
    onToggleSongFavorite: () -> Unit,
    onToggleArtistFavorite: () -> Unit,
    onPresentation: () -> Unit,
    onShareText: () -> Unit,
    onSharePdf: () -> Unit,
    onSmartStartSet: () -> Unit,
    onSmartEndSet: () -> Unit,
    onSmartClear: () -> Unit,
    onSmartJump: () -> Unit,
) {
    if (tool == null) return
    Box(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)).clickable(onClick = onClose))
        Surface(Modifier.align(Alignment.CenterEnd).fillMaxHeight().fillMaxWidth(0.86f), tonalElevation = 4.dp) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tool.label, Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    TextButton(onClick = onClose) { dialogCloseLabel() }
                }
                when (tool) {
                    SideTool.LISTEN -> {
                        Button(onClick = if (state.listening) onStop else onListen) {
                            with(ListeningPanelButtonLabel(if (state.listening) "Parar" else "Ouvir a voz")) { Content() }
                        }
                        Text("%.1f s de %d s".format(state.listeningSeconds, state.maxListeningSeconds), fontSize = 12.sp)
                        // The panel covers the reader's own notice and error lines, so they show here too.
                        NoticeAndError(state)
                        if (state.candidateTone.isNotBlank()) {
                            Text("Tom provável: ${state.candidateTone} • ${(state.detectionConfidence * 100).toInt()}%", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                        if (state.toneSuggestions.isNotEmpty()) {
                            DrawerLabel("Sugestões")
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                state.toneSuggestions.forEach { suggestion ->
                                    OutlinedButton(onClick = { onSuggestedTone(suggestion.tone) }) {
                                        with(ListeningPanelOutlinedButtonLabel("${suggestion.tone} • ${(suggestion.peakConfidence * 100).toInt()}%")) { Content() }
                                    }
                                }
                            }
                        }
                        DrawerLabel("Confiança")
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            AudioKeyDetector.ConfidenceMode.entries.forEach { mode ->
                                if (mode == state.confidenceMode) {
                                    Button(onClick = { onConfidenceMode(mode) }) { ListeningPanelCheckedModeLabel(mode) }
                                } else {
                                    OutlinedButton(onClick = { onConfidenceMode(mode) }) { ListeningPanelModeLabel(mode) }
                                }
                            }
                        }
                    }

                    SideTool.OPTIONS -> {
                        if (cifra.versions.isNotEmpty()) {
                            DrawerLabel("Versões")
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                cifra.versions.forEach { version ->
                                    if (version.url == cifra.sourceUrl) {
                                        Button(onClick = { onVersion(version) }) { with(SongVersionCheckedButtonText(version)) { invoke() } }
                                    } else {
                                        OutlinedButton(onClick = { onVersion(version) }) { with(SongVersionOutlinedButtonText(version)) { invoke() } }
                                    }
                                }
                            }
                        }
                        DrawerLabel("Instrumento")
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            InstrumentMode.entries.forEach { mode ->
                                if (mode == state.instrument) {
                                    Button(onClick = { onInstrument(mode) }) { with(InstrumentModeCheckedButtonText(mode)) { invoke() } }
                                } else {
                                    OutlinedButton(onClick = { onInstrument(mode) }) { with(InstrumentModeOutlinedButtonText(mode)) { invoke() } }
                                }
                            }
                        }
                        val manualMinor = remember(state.shownTone) { mutableStateOf(state.shownTone.endsWith("m")) }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            DrawerLabel("Tom manual", Modifier.weight(1f))
                            FilterChip(manualMinor.value, { manualMinor.value = !manualMinor.value }, { Text("Menor") })
                        }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            manualKeys.forEach { key ->
                                val onClick = { onManualTone(key + if (manualMinor.value) "m" else "") }
                                val current = ChordTransposer.rootOf(key) == ChordTransposer.rootOf(state.shownTone) &&
                                    state.shownTone.endsWith("m") == manualMinor.value
                                if (current) {
                                    Button(onClick = onClick) { with(KeyLabelCheckedButtonText(key, manualMinor)) { invoke() } }
                                } else {
                                    OutlinedButton(onClick = onClick) { with(KeyLabelOutlinedButtonText(key, manualMinor)) { Content() } }
                                }
                            }
                        }
                        OutlinedButton(onClick = onRestore) { Text("Restaurar original") }
                        val capoSuggestions = remember(state.shownTone) { CapoAdvisor.suggestions(state.shownTone) }
                        if (capoSuggestions.isNotEmpty()) {
                            DrawerLabel("Capotraste (continua soando em ${state.shownTone})")
                            capoSuggestions.forEach { suggestion ->
                                OutlinedButton(onClick = { onCapoSuggestion(suggestion.capo, suggestion.shapeTone) }) {
                                    Text(
                                        (if (suggestion.capo == 0) "Sem capo" else "Capo na ${suggestion.capo}ª casa") + " • shapes em ${suggestion.shapeTone}",
                                        fontSize = 12.sp
                                    )
                                }
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            DrawerLabel("Fonte ${(readerFontScale * 100).roundToInt()}%", Modifier.weight(1f))
                            TextButton(onClick = { onReaderFontScale((readerFontScale - 0.1f).coerceIn(0.7f, 1.6f)) }) { Text("A−") }
                            TextButton(onClick = { onReaderFontScale((readerFontScale + 0.1f).coerceIn(0.7f, 1.6f)) }) { Text("A+") }
                        }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            FilterChip(lyricBold, { onLyricBold(!lyricBold) }, { Text("Letra negrito") })
                            FilterChip(lyricItalic, { onLyricItalic(!lyricItalic) }, { Text("Letra itálico") })
                            FilterChip(chordBold, { onChordBold(!chordBold) }, { Text("Acordes negrito") })
                            FilterChip(chordItalic, { onChordItalic(!chordItalic) }, { Text("Acordes itálico") })
                        }
                    }

                    SideTool.MORE -> {
                        OutlinedButton(onClick = onOpenEditor) { Text("Editar cifra") }
                        if (state.hasLocalEdit) OutlinedButton(onClick = onClearLocalEdit) { Text("Remover edição local") }
                        OutlinedButton(onClick = onToggleSongFavorite) { with(SongOptionsDialogSongFavoriteContent(songFavorite)) { Content() } }
                        OutlinedButton(onClick = onToggleArtistFavorite) { with(SongOptionsDialogArtistFavoriteContent(artistFavorite)) { Content() } }
                        OutlinedButton(onClick = onPresentation) { Text("Modo apresentação") }
                        OutlinedButton(onClick = onShareText) { Text("Compartilhar texto") }
                        OutlinedButton(onClick = onSharePdf) { Text("Compartilhar PDF") }
                        DrawerLabel("Rolagem inteligente • início ${if (smartStart == null) "—" else "✓"} • fim ${if (smartEnd == null) "—" else "✓"}")
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            OutlinedButton(onClick = onSmartStartSet) { Text("Marcar início") }
                            OutlinedButton(onClick = onSmartEndSet) { Text("Marcar fim") }
                            OutlinedButton(onClick = onSmartClear) { Text("Limpar") }
                            OutlinedButton(onClick = onSmartJump, enabled = smartStart != null) { Text("Ir ao início") }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DrawerLabel(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}
