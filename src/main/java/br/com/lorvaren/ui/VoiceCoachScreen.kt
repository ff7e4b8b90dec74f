/*
 * Renders a voice-practice screen from a VoiceCoachViewModel.UiState snapshot and sends every user
 * action out through the callback parameters. It keeps no state of its own except scroll
 * positions. When the screen enters composition it requests a start, and when it leaves it calls
 * onStop. The header, the section tabs and the live pitch card are always shown, and state.section
 * picks one of four bodies: range, tuning training, harmony or tone comparison. Private helpers at
 * the end turn MIDI note numbers and stored range bounds into display text.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToInt

@Composable
fun VoiceCoachScreen(
    state: VoiceCoachViewModel.UiState,
    onBack: () -> Unit,
    onStartRequested: () -> Unit,
    onStop: () -> Unit,
    onSection: (VoiceCoachViewModel.Section) -> Unit,
    onResetRange: () -> Unit,
    onTrainingDelta: (Int) -> Unit,
    onHarmony: (VoiceCoachViewModel.HarmonyInterval) -> Unit,
    onToneA: (Int) -> Unit,
    onToneB: (Int) -> Unit
) {
    // LaunchedEffect keyed on Unit runs once when the screen enters composition, not on each
    // recomposition. The retry button below calls the same callback later.
    LaunchedEffect(Unit) { onStartRequested() }
    // onDispose runs when the screen leaves composition, so every visit that requested a start is
    // closed with onStop.
    DisposableEffect(Unit) { onDispose { onStop() } }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground
    ) {
        // The vertical scroll lets all cards fit on short screens. Padding comes after
        // verticalScroll, so the padding scrolls along with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onBack) { Text("Voltar") }
                // weight(1f) gives the title column all leftover width, which pushes the status
                // label to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Voz", fontSize = 25.sp, fontWeight = FontWeight.ExtraBold)
                    Text(
                        "Alcance, afinação, segunda voz e comparação",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                }
                // Depends only on state.running: green "listening" text while running, grey
                // "paused" text otherwise.
                Text(
                    text = if (state.running) "● OUVINDO" else "PAUSADO",
                    color = if (state.running) Color(0xFF16803A) else Color.Gray,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(Modifier.height(10.dp))
            SectionTabs(state.section, onSection)
            Spacer(Modifier.height(12.dp))
            LiveVoiceCard(state)
            Spacer(Modifier.height(12.dp))

            // Picks exactly one body per Section value. A new Section entry needs a branch here
            // and a tab in SectionTabs.
            when (state.section) {
                VoiceCoachViewModel.Section.RANGE -> RangeSection(state, onResetRange)
                VoiceCoachViewModel.Section.TRAINING -> TrainingSection(state, onTrainingDelta)
                VoiceCoachViewModel.Section.HARMONY -> HarmonySection(state, onHarmony)
                VoiceCoachViewModel.Section.COMPARE -> CompareSection(state, onToneA, onToneB)
            }

            // The error block appears only for non-blank text. Its retry button goes through the
            // same onStartRequested path as the initial effect.
            if (state.error.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(state.error, color = Color(0xFFB3261E), fontSize = 12.sp)
                Button(onClick = onStartRequested) { Text("Tentar novamente") }
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * The current section is drawn as a filled Button with an empty onClick, so tapping it again does
 * nothing. The others are outlined and report their section through onSection. Tab order comes
 * from this list, not from the enum's declaration order.
 */
@Composable
private fun SectionTabs(
    section: VoiceCoachViewModel.Section,
    onSection: (VoiceCoachViewModel.Section) -> Unit
) {
    // horizontalScroll lets the four labels scroll sideways when they are wider than the screen.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top
    ) {
        listOf(
            VoiceCoachViewModel.Section.RANGE to "Alcance",
            VoiceCoachViewModel.Section.TRAINING to "Afinação",
            VoiceCoachViewModel.Section.HARMONY to "2ª voz",
            VoiceCoachViewModel.Section.COMPARE to "Comparar tons"
        ).forEach { (item, label) ->
            if (item == section) {
                Button(onClick = { }) { Text(label, fontSize = 11.sp) }
            } else {
                OutlinedButton(onClick = { onSection(item) }) { Text(label, fontSize = 11.sp) }
            }
        }
    }
}

/**
 * Shows the detected note, or a dash when state.hasPitch is false. Frequency and confidence appear
 * only while a pitch is held. The message line is always shown, even without a pitch.
 */
@Composable
private fun LiveVoiceCard(state: VoiceCoachViewModel.UiState) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                if (state.hasPitch) state.currentNote else "—",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 46.sp,
                fontWeight = FontWeight.ExtraBold
            )
            if (state.hasPitch) {
                // Frequency gets one decimal through String.format with the default locale, so a
                // Portuguese locale shows a comma, e.g. "220,0 Hz". Confidence is scaled and
                // rounded, e.g. 0.873 becomes 87%.
                Text(
                    "${"%.1f".format(state.currentFrequencyHz)} Hz • ${(state.confidence * 100).roundToInt()}%",
                    fontSize = 11.sp
                )
                Text(
                    if (state.neuralBacked) "IA + análise clássica" else "Análise clássica",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 9.sp
                )
            }
            Text(
                state.message,
                modifier = Modifier.padding(top = 5.dp),
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Like the other section bodies, this emits its children straight into the caller's scrolling
 * Column and relies on it for vertical stacking.
 */
@Composable
private fun RangeSection(state: VoiceCoachViewModel.UiState, onResetRange: () -> Unit) {
    Text("Detector de alcance vocal", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
    Text(
        "Cante notas graves e agudas confortáveis. O app só guarda notas estáveis.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp
    )
    Spacer(Modifier.height(10.dp))

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // weight is a RowScope modifier; both cards get equal shares of the row width.
        StatCard("Sessão", rangeText(state.sessionLowMidi, state.sessionHighMidi), Modifier.weight(1f))
        StatCard("Confortável", rangeText(state.comfortLowMidi, state.comfortHighMidi), Modifier.weight(1f))
    }
    Spacer(Modifier.height(8.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        StatCard("Seu recorde", rangeText(state.bestLowMidi, state.bestHighMidi), Modifier.weight(1f))
        StatCard("Sessões", state.completedSessions.toString(), Modifier.weight(1f))
    }
    Spacer(Modifier.height(8.dp))
    // Shows how far the best range reaches beyond the baseline range; see evolutionText.
    StatCard("Evolução", evolutionText(state), Modifier.fillMaxWidth())

    Spacer(Modifier.height(10.dp))
    // What gets cleared is up to onResetRange; this screen only shows the resulting state.
    OutlinedButton(onResetRange, modifier = Modifier.fillMaxWidth()) { Text("Zerar alcance") }
    Text(
        "Importante: alcance vocal deve ser medido sem dor ou esforço.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 10.sp
    )
}

/**
 * The target note name comes from state.targetMidi. The two buttons only send -1 or +1 deltas, and
 * the caller applies them to the target.
 */
@Composable
private fun TrainingSection(state: VoiceCoachViewModel.UiState, onTrainingDelta: (Int) -> Unit) {
    Text("Treino de afinação", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
    Spacer(Modifier.height(8.dp))
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("NOTA ALVO", fontSize = 9.sp, fontWeight = FontWeight.Bold)
            Text(
                noteName(state.targetMidi),
                fontSize = 40.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(onClick = { onTrainingDelta(-1) }) { Text("Mais grave") }
                OutlinedButton(onClick = { onTrainingDelta(1) }) { Text("Mais agudo") }
            }
            Spacer(Modifier.height(8.dp))
            // Clamping to ±100 keeps the readout within one semitone, e.g. 137.4 shows as "+100
            // cents". The plus sign depends on the unrounded value: 0.0 gives "+0 cents", while
            // -0.4 rounds to 0 and gives "0 cents".
            val cents = state.cents.coerceIn(-100.0, 100.0)
            val feedback = if (state.hasPitch) "${if (cents >= 0) "+" else ""}${cents.roundToInt()} cents" else "Cante a nota alvo"
            val color = when {
                !state.hasPitch -> MaterialTheme.colorScheme.onSurface
                // Green only within 8 cents either way, e.g. -7.9 is green and 8.5 is not. Both
                // other branches use the plain onSurface color.
                abs(cents) <= 8.0 -> Color(0xFF16803A)
                else -> MaterialTheme.colorScheme.onSurface
            }
            Text(feedback, color = color, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Offers one button per HarmonyInterval entry in declaration order, with the selected one filled
 * and inert. Unlike LiveVoiceCard, the card below shows state.currentNote and state.harmonyNote as
 * they are, without checking hasPitch.
 */
@Composable
private fun HarmonySection(
    state: VoiceCoachViewModel.UiState,
    onHarmony: (VoiceCoachViewModel.HarmonyInterval) -> Unit
) {
    Text("Segunda voz", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
    Text(
        "Cante uma nota. O app mostra uma nota de harmonia para servir de referência.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp
    )
    Spacer(Modifier.height(8.dp))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        VoiceCoachViewModel.HarmonyInterval.entries.forEach { interval ->
            if (state.harmonyInterval == interval) {
                Button(onClick = { }) { Text(interval.label, fontSize = 10.sp) }
            } else {
                OutlinedButton(onClick = { onHarmony(interval) }) { Text(interval.label, fontSize = 10.sp) }
            }
        }
    }
    Spacer(Modifier.height(10.dp))
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("VOCÊ", fontSize = 9.sp)
                Text(state.currentNote, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            }
            Text("→", fontSize = 28.sp)
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("2ª VOZ", fontSize = 9.sp)
                Text(state.harmonyNote, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
    Text(
        "A sugestão é intervalar; a harmonia musical final depende dos acordes da música.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 10.sp
    )
}

/**
 * Each of the two pickers chooses a pitch class from 0 to 11. Each score card is titled with the
 * chosen tone's name.
 */
@Composable
private fun CompareSection(
    state: VoiceCoachViewModel.UiState,
    onToneA: (Int) -> Unit,
    onToneB: (Int) -> Unit
) {
    Text("Comparar tons", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
    Text(
        "Compara dois tons pela proximidade com o centro da sua região confortável.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp
    )
    Spacer(Modifier.height(8.dp))
    TonePicker("Tom A", state.compareToneA, onToneA)
    Spacer(Modifier.height(8.dp))
    TonePicker("Tom B", state.compareToneB, onToneB)
    Spacer(Modifier.height(10.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A score of 0 or less is read as "range not measured yet" and shows a prompt instead of a
        // percentage, e.g. 72 shows "72% confortável".
        StatCard(
            pitchClassName(state.compareToneA),
            if (state.compareScoreA > 0) "${state.compareScoreA}% confortável" else "Meça seu alcance",
            Modifier.weight(1f)
        )
        StatCard(
            pitchClassName(state.compareToneB),
            if (state.compareScoreB > 0) "${state.compareScoreB}% confortável" else "Meça seu alcance",
            Modifier.weight(1f)
        )
    }
    Text(
        "Esse percentual não diz sozinho qual tom é melhor para uma música; ele serve como referência da sua voz.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 10.sp
    )
}

/**
 * Builds one button for each index 0 to 11, labelled C through B. The selected index is filled and
 * inert. If selected is outside 0..11, no button is filled.
 */
@Composable
private fun TonePicker(label: String, selected: Int, onSelect: (Int) -> Unit) {
    Text(label, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top
    ) {
        repeat(12) { index ->
            if (index == selected) {
                Button(onClick = { }) { Text(pitchClassName(index), fontSize = 10.sp) }
            } else {
                OutlinedButton(onClick = { onSelect(index) }) { Text(pitchClassName(index), fontSize = 10.sp) }
            }
        }
    }
}

/**
 * The label is uppercased for display. The modifier goes on the Card, so the caller sets the
 * width, either a row weight or fillMaxWidth.
 */
@Composable
private fun StatCard(label: String, value: String, modifier: Modifier = Modifier) {
    Card(modifier = modifier) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
            Text(
                label.uppercase(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(3.dp))
            Text(value, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}

/**
 * Either bound missing gives a dash. Otherwise both bounds go through noteName, e.g. 48 and 67
 * give "C3 a G4".
 */
private fun rangeText(low: Int?, high: Int?): String =
    if (low == null || high == null) "—" else "${noteName(low)} a ${noteName(high)}"

/**
 * All four values must be present, otherwise it shows a first-measurement prompt. Gains are
 * measured in semitones and never go below zero, so a best range inside the baseline shows +0.
 */
private fun evolutionText(state: VoiceCoachViewModel.UiState): String {
    val baseLow = state.baselineLowMidi
    val baseHigh = state.baselineHighMidi
    val bestLow = state.bestLowMidi
    val bestHigh = state.bestHighMidi
    return if (baseLow != null && baseHigh != null && bestLow != null && bestHigh != null) {
        // Lower is better at the bottom end, so the gain is baseline minus best. For example,
        // baseline 50..64 with best 47..66 gives Grave +3 and Agudo +2.
        val lowGain = (baseLow - bestLow).coerceAtLeast(0)
        val highGain = (bestHigh - baseHigh).coerceAtLeast(0)
        "Grave +$lowGain semitons • Agudo +$highGain semitons"
    } else {
        "Faça sua primeira medição completa"
    }
}

/**
 * The pitch class comes from the raw value through floorMod, and the octave from the value clamped
 * to 0..127, integer-divided by 12, minus 1. So 60 gives C4, 69 gives A4 and 0 gives C-1.
 */
private fun noteName(midi: Int): String = "${pitchClassName(midi.floorMod(12))}${(midi.coerceIn(0, 127) / 12) - 1}"

/**
 * floorMod keeps the index within 0..11 for any Int, e.g. -1 maps to B and 13 maps to C#.
 */
private fun pitchClassName(index: Int): String =
    listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")[index.floorMod(12)]

/**
 * Kotlin's % keeps the dividend's sign. Adding mod and taking % again maps negatives into 0 until
 * mod: -1 % 12 = -1, then (-1 + 12) % 12 = 11. A mod of 0 throws ArithmeticException; every call
 * here passes 12.
 */
private fun Int.floorMod(mod: Int): Int = ((this % mod) + mod) % mod
