/*
 * Draws the chord recognizer from ChordRecognizerViewModel.UiState and sends every user action
 * back through the callbacks, holding no state of its own. Listening is requested when the screen
 * appears and stopped when it leaves, so the microphone is only in use while the screen is shown.
 * The page scrolls vertically and the current chord sits in a large card. The history runs as a
 * sideways row of small cards, and an error adds a retry that repeats the start request.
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
import kotlin.math.roundToInt

@Composable
fun ChordRecognizerScreen(
    state: ChordRecognizerViewModel.UiState,
    onBack: () -> Unit,
    onStartRequested: () -> Unit,
    onStop: () -> Unit,
    onClearHistory: () -> Unit
) {
    // Keyed on Unit, so listening is requested once when the screen enters composition.
    LaunchedEffect(Unit) { onStartRequested() }
    // The microphone stops whenever the screen leaves composition.
    DisposableEffect(Unit) { onDispose { onStop() } }

    // Surface sets the background and content colours, so the texts below inherit onBackground
    // unless they set their own.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground
    ) {
        // The column scrolls as a whole, so the retry button stays reachable on short screens.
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
                // Going back only calls onBack; the microphone stops through the DisposableEffect
                // once the screen leaves composition.
                TextButton(onClick = onBack) { Text("Voltar") }
                Column(modifier = Modifier.weight(1f)) {
                    Text("Acordes", fontSize = 25.sp, fontWeight = FontWeight.ExtraBold)
                    Text(
                        "Toque um acorde e deixe-o soar",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                }
                // The badge and the card's last line both follow state.listening, so they always
                // agree.
                Text(
                    text = if (state.listening) "● OUVINDO" else "PAUSADO",
                    color = if (state.listening) Color(0xFF16803A) else Color.Gray,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(Modifier.height(12.dp))
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The view model shows "—" until a stable chord is found.
                    Text(
                        state.chord,
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 56.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    // Confidence is scaled by 100 and rounded, so 0.874 shows as "87%".
                    Text(
                        if (state.confidence > 0.0) "Confiança ${(state.confidence * 100).roundToInt()}%" else "Aguardando acorde",
                        fontSize = 12.sp
                    )
                    Text(
                        if (state.listening) "Ouvindo o microfone…" else "Microfone pausado",
                        modifier = Modifier.padding(top = 5.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }

            Spacer(Modifier.height(14.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The title takes the free width, pushing Limpar to the right edge.
                Text("Histórico", modifier = Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                // Limpar appears only when there is history to clear.
                if (state.history.isNotEmpty()) {
                    OutlinedButton(onClick = onClearHistory) { Text("Limpar", fontSize = 11.sp) }
                }
            }
            Spacer(Modifier.height(6.dp))
            // An empty history shows a hint instead of an empty row.
            if (state.history.isEmpty()) {
                Text(
                    "Os acordes reconhecidos aparecem aqui.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            } else {
                // Oldest first, as the view model appends; the row scrolls sideways.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // History entries are drawn in list order with no keys, so a chord that
                    // repeats gets a card each time.
                    state.history.forEach { chord ->
                        Card(shape = RoundedCornerShape(12.dp)) {
                            Text(
                                chord,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }

            // A blank error hides both the message and the retry button. Retry calls the same
            // start request as the initial effect.
            if (state.error.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                // The error uses a fixed red rather than the theme's error colour.
                Text(state.error, color = Color(0xFFB3261E), fontSize = 12.sp)
                // The screen only forwards the tap; the message stays until the state's error
                // turns blank.
                Button(onClick = onStartRequested) { Text("Tentar novamente") }
            }

            // The bottom spacer keeps the last element clear of the screen edge when scrolled to
            // the end.
            Spacer(Modifier.height(24.dp))
        }
    }
}
