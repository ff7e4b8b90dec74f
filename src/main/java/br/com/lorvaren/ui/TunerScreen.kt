/*
 * Draws a guitar tuner screen in Jetpack Compose from a TunerViewModel.UiState and sends every
 * user action back through callback lambdas. The only state it keeps is the needle animation.
 * TunerScreen asks for capture to start when it enters composition and to stop when it leaves. It
 * then stacks a header, mode and A4 calibration selectors, the target note, a canvas meter, hint
 * texts, reading cards, a string selector and a signal bar. The private composables only read the
 * values passed in and forward clicks, so the caller decides mode, target string, reference pitch
 * and whether the microphone runs.
 */
package br.com.lorvaren.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.lorvaren.audio.GuitarString
import br.com.lorvaren.audio.GuitarTuning

/**
 * Palette shared by all composables below. The native Paint in TuningMeter repeats TunerMuted as
 * rgb(142, 162, 184), which is 0x8E, 0xA2, 0xB8, so a change here must be made there too.
 */
private val TunerBackground = Color(0xFF061421)
private val TunerPanel = Color(0xFF0C2238)
private val TunerPanelSoft = Color(0xFF12304C)
private val TunerGold = Color(0xFFD7B45A)
private val TunerGreen = Color(0xFF43E27B)
private val TunerText = Color(0xFFF5F7FA)
private val TunerMuted = Color(0xFF8EA2B8)

/**
 * Entry composable: it starts and stops capture around its own lifetime and passes state slices
 * and callbacks down to the private pieces.
 */
@Composable
fun TunerScreen(
    state: TunerViewModel.UiState,
    onBack: () -> Unit,
    onStartRequested: () -> Unit,
    onStop: () -> Unit,
    onModeChange: (TunerViewModel.Mode) -> Unit,
    onStringSelected: (GuitarString) -> Unit,
    onReferenceA4: (Double) -> Unit
) {
    // A Unit key makes both effects run once per entry into composition, not on each
    // recomposition. onStartRequested fires once when the screen appears and again only through
    // the retry button. onStop fires when the screen leaves composition.
    LaunchedEffect(Unit) { onStartRequested() }
    DisposableEffect(Unit) { onDispose { onStop() } }

    // The target is clamped to ±50 so the needle never leaves the scale: a reading of +73 cents is
    // drawn at +50. With no pitch the target is 0, so the needle glides back to center over 110
    // ms.
    val animatedCents by animateFloatAsState(
        targetValue = if (state.hasPitch) state.cents.toFloat().coerceIn(-50f, 50f) else 0f,
        animationSpec = tween(110),
        label = "tunerCents"
    )

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = TunerBackground,
        contentColor = TunerText
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onBack) { Text("Voltar", color = TunerText) }
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text("Afinador", color = TunerText, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                    Text("Violão • afinação padrão", color = TunerMuted, fontSize = 11.sp)
                }
                // Status dot: green while capture is running, muted otherwise.
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .background(if (state.running) TunerGreen else TunerMuted, CircleShape)
                )
            }

            Spacer(Modifier.height(12.dp))
            ModeSelector(state.mode, onModeChange)
            Spacer(Modifier.height(10.dp))
            CalibrationSelector(state.referenceA4Hz, onReferenceA4)
            Spacer(Modifier.height(16.dp))

            Text(
                text = state.targetString.note,
                color = if (state.inTune) TunerGreen else TunerText,
                fontSize = 76.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Text(
                text = "${state.targetString.stringLabel.uppercase()}",
                color = TunerGold,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            // String.format uses the default locale, so in a Portuguese locale 110.0 shows as
            // "110,00 Hz".
            Text(
                text = "${"%.2f".format(state.targetFrequencyHz)} Hz",
                color = TunerMuted,
                fontSize = 12.sp
            )

            Spacer(Modifier.height(22.dp))
            TuningMeter(state, animatedCents)
            Spacer(Modifier.height(18.dp))

            // The paused check comes first, so a stale message from the view model is hidden once
            // capture stops.
            Text(
                text = when {
                    !state.running -> "Microfone pausado"
                    else -> state.message
                },
                color = if (state.inTune) TunerGreen else TunerText,
                fontSize = 21.sp,
                fontWeight = FontWeight.ExtraBold
            )
            // Branch order matters. No pitch wins first, then the inTune flag, then the sign of
            // cents. A reading of exactly 0 cents that is not flagged inTune falls to the "too
            // high" text.
            Text(
                text = when {
                    !state.hasPitch -> "Toque uma corda de cada vez e deixe-a soar."
                    state.inTune -> "A corda está no centro da afinação."
                    state.cents < 0 -> "A nota está baixa. Aumente a tensão devagar."
                    else -> "A nota está alta. Reduza a tensão devagar."
                },
                color = TunerMuted,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(14.dp))
            ReadingCards(state)

            // The weighted spacer takes the leftover height, pinning the mode hint, string
            // selector and signal bar to the bottom.
            Spacer(Modifier.weight(1f))
            Text(
                text = if (state.mode == TunerViewModel.Mode.AUTO) "AUTOMÁTICO • toque qualquer corda" else "MANUAL • escolha a corda",
                color = TunerMuted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(9.dp))
            GuitarStringSelector(state, onStringSelected)
            Spacer(Modifier.height(12.dp))
            SignalBar(state.signal, state.running)

            // A non-blank error adds a retry button that calls the same start callback as the
            // launch effect.
            if (state.error.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Text(state.error, color = Color(0xFFFF8B8B), fontSize = 12.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.dp))
                Button(onClick = onStartRequested) { Text("Tentar novamente") }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Pill with two buttons. Each click sends a fixed mode, even one that is already selected.
 */
@Composable
private fun ModeSelector(mode: TunerViewModel.Mode, onModeChange: (TunerViewModel.Mode) -> Unit) {
    Row(
        modifier = Modifier
            .background(TunerPanel, RoundedCornerShape(18.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        TunerModeButton("Automático", mode == TunerViewModel.Mode.AUTO) { onModeChange(TunerViewModel.Mode.AUTO) }
        TunerModeButton("Manual", mode == TunerViewModel.Mode.MANUAL) { onModeChange(TunerViewModel.Mode.MANUAL) }
    }
}

/**
 * The ±1 buttons step from the referenceHz shown on screen and apply no bounds here, so any limit
 * is up to the callback. The reading is formatted with no decimals. The "440" label is fixed text
 * and does not read GuitarTuning.REFERENCE_A4_HZ.
 */
@Composable
private fun CalibrationSelector(referenceHz: Double, onReferenceChange: (Double) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(TunerPanelSoft, RoundedCornerShape(14.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("CALIBRAÇÃO A4", color = TunerGold, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.weight(1f))
            Text("${("%.0f".format(referenceHz))} Hz", color = TunerText, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(5.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = { onReferenceChange(referenceHz - 1.0) }, modifier = Modifier.weight(1f)) { Text("−1", color = TunerText) }
            OutlinedButton(onClick = { onReferenceChange(GuitarTuning.REFERENCE_A4_HZ) }, modifier = Modifier.weight(1f)) { Text("440", color = TunerText) }
            OutlinedButton(onClick = { onReferenceChange(referenceHz + 1.0) }, modifier = Modifier.weight(1f)) { Text("+1", color = TunerText) }
        }
    }
}

/**
 * A selected button gets a gold fill with dark text; an unselected one is transparent with muted
 * text.
 */
@Composable
private fun TunerModeButton(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clickable(onClick = onClick)
            .background(if (selected) TunerGold else Color.Transparent, RoundedCornerShape(14.dp))
            .padding(horizontal = 20.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = if (selected) TunerBackground else TunerMuted, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * The meter maps cents linearly onto a scale from 7% to 93% of the canvas width. For a width of
 * 1000 px: left is 70, right is 930, usable is 860 and center is 500, so +25 cents lands at 500 +
 * 0.5 × 430 = 715.
 */
@Composable
private fun TuningMeter(state: TunerViewModel.UiState, animatedCents: Float) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(170.dp)
            .background(TunerPanel, RoundedCornerShape(24.dp))
            .padding(horizontal = 8.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val left = size.width * 0.07f
            val right = size.width * 0.93f
            val center = (left + right) / 2f
            val usable = right - left
            val y = size.height * 0.58f
            val needleX = center + (animatedCents / 50f) * (usable / 2f)
            // Half-width of the green center band. It is 6% of half the scale, so at width 1000 it
            // is 25.8 px, or ±3 cents. It is drawn at that size whatever the inTune flag says.
            val limit = (usable / 2f) * 0.06f

            drawLine(TunerMuted.copy(alpha = 0.45f), Offset(left, y), Offset(right, y), 4f, cap = StrokeCap.Round)
            drawLine(TunerGreen.copy(alpha = 0.65f), Offset(center - limit, y), Offset(center + limit, y), 8f, cap = StrokeCap.Round)

            // The loop draws 21 ticks, one every 5 cents. Multiples of 25 (-50, -25, 0, 25, 50)
            // are major and twice as tall, and the zero tick is green and thickest.
            for (tick in -50..50 step 5) {
                val x = center + (tick / 50f) * (usable / 2f)
                val major = tick % 25 == 0
                val h = if (major) 22f else 11f
                drawLine(
                    color = if (tick == 0) TunerGreen else TunerMuted.copy(alpha = 0.6f),
                    start = Offset(x, y - h),
                    end = Offset(x, y + h),
                    strokeWidth = if (tick == 0) 4f else if (major) 2.5f else 1.5f
                )
            }

            // A new Paint is built on every draw pass. Its textSize and the 48f label offset below
            // are raw pixels, so they do not scale with screen density the way the dp sizes do.
            val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                textAlign = android.graphics.Paint.Align.CENTER
                color = android.graphics.Color.rgb(142, 162, 184)
                textSize = 24f
                isFakeBoldText = true
            }
            // Only positive labels get an explicit plus sign; negative values already carry their
            // minus.
            listOf(-50, -25, 0, 25, 50).forEach { label ->
                val x = center + (label / 50f) * (usable / 2f)
                drawContext.canvas.nativeCanvas.drawText(
                    if (label > 0) "+$label" else "$label",
                    x,
                    y + 48f,
                    paint
                )
            }

            // Nothing is drawn for the needle while paused, so only the scale shows.
            if (state.running) {
                // Without a detected pitch the needle rests at the center.
                val needle = if (state.hasPitch) needleX else center
                // Needle color: green when a pitch is in tune, gold when a pitch is off, and a
                // faint muted tone while waiting for sound.
                val indicator = when {
                    state.hasPitch && state.inTune -> TunerGreen
                    state.hasPitch -> TunerGold
                    else -> TunerMuted.copy(alpha = 0.35f)
                }
                // Two strokes share the same endpoints: a wide one at 22% alpha gives a halo, and
                // a thin opaque one is drawn on top. The needle runs from 18 px below the top to
                // 16 px above the baseline, and a dot marks where it meets the baseline.
                drawLine(indicator.copy(alpha = 0.22f), Offset(needle, 18f), Offset(needle, y - 16f), 18f, cap = StrokeCap.Round)
                drawLine(indicator, Offset(needle, 18f), Offset(needle, y - 16f), 5f, cap = StrokeCap.Round)
                drawCircle(indicator, 8f, Offset(needle, y))
            }
        }
        // The reading is signed with one decimal, so -3.46 shows as "-3.5 cents", using the
        // locale's decimal separator. Its color follows inTune, not the needle color.
        Text(
            text = if (state.hasPitch) "%+.1f cents".format(state.cents) else "aguardando som",
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 8.dp),
            color = if (state.inTune) TunerGreen else TunerMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Three cards of equal width. Each shows a dash when there is no pitch, so stale numbers are never
 * shown.
 */
@Composable
private fun ReadingCards(state: TunerViewModel.UiState) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        TunerInfoCard(
            "FREQUÊNCIA",
            if (state.hasPitch) "${"%.2f".format(state.measuredFrequencyHz)} Hz" else "—",
            Modifier.weight(1f)
        )
        TunerInfoCard(
            "DESVIO",
            if (state.hasPitch) "%+.1f ¢".format(state.cents) else "—",
            Modifier.weight(1f)
        )
        TunerInfoCard(
            "LEITURA",
            if (state.hasPitch) "${(state.confidence * 100).toInt()}%" else "—",
            Modifier.weight(1f)
        )
    }
}

/**
 * maxLines = 1 keeps long values from wrapping, so the three cards stay the same height.
 */
@Composable
private fun TunerInfoCard(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(TunerPanel, RoundedCornerShape(14.dp))
            .padding(horizontal = 7.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(label, color = TunerMuted, fontSize = 8.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(3.dp))
        Text(value, color = TunerText, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
    }
}

@Composable
private fun GuitarStringSelector(
    state: TunerViewModel.UiState,
    onStringSelected: (GuitarString) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // One circle per GuitarString entry, laid out in the enum's declaration order. A click
        // calls onStringSelected in either mode, so the caller decides what a pick means in
        // automatic mode.
        GuitarString.entries.forEach { string ->
            val selected = state.targetString == string
            // Only the target string is colored: green when in tune, gold otherwise. The others
            // use the soft panel color.
            val color = when {
                selected && state.inTune -> TunerGreen
                selected -> TunerGold
                else -> TunerPanelSoft
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .background(color, CircleShape)
                        .clickable { onStringSelected(string) },
                    contentAlignment = Alignment.Center
                ) {
                    Text(string.note, color = if (selected) TunerBackground else TunerText, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                }
                Spacer(Modifier.height(4.dp))
                // The ordinal indicator "ª" follows the string number, for example "6ª".
                Text("${string.stringNumber}ª", color = TunerMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * level is used as a fraction of the bar width. It is clamped to 0.02..1, so a silent input still
 * shows a 2% sliver and values above 1 fill the bar. Above 0.12 the fill turns gold: 0.5 gives a
 * gold half bar, while 0.05 gives a muted 5% bar.
 */
@Composable
private fun SignalBar(level: Double, running: Boolean) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("SINAL", color = TunerMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text(if (running) "MIC ATIVO" else "PAUSADO", color = if (running) TunerGreen else TunerMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(5.dp))
        Box(modifier = Modifier.fillMaxWidth().height(5.dp).background(TunerPanelSoft, RoundedCornerShape(5.dp)), contentAlignment = Alignment.TopStart) {
            // While paused only the empty track is drawn, whatever level holds.
            if (running) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(level.toFloat().coerceIn(0.02f, 1f))
                        .height(5.dp)
                        .background(if (level > 0.12) TunerGold else TunerMuted, RoundedCornerShape(5.dp))
                )
            }
        }
    }
}
