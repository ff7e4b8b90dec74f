package br.com.lorvaren.ui

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.lorvaren.music.ChordShapes
import br.com.lorvaren.music.InstrumentMode
import br.com.lorvaren.music.KeyboardChords

/** Shapes of one chord for the chosen instrument: guitar variations in a pager, or a keyboard. */
@Composable
internal fun ChordShapePanel(chord: String, instrument: InstrumentMode, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        if (instrument == InstrumentMode.GUITAR) {
            val guitarShapes = remember(chord) { ChordShapes.resolveVariations(chord) }
            if (guitarShapes.isEmpty()) {
                Text("Sem desenho de violão para $chord", fontSize = 12.sp)
            } else {
                // Keyed on the chord, so a new chord starts again at its first variation.
                key(chord) {
                    val pagerState = rememberPagerState { guitarShapes.size }
                    HorizontalPager(pagerState, Modifier.fillMaxWidth()) { page -> ChordShapePagerContent(guitarShapes, page) }
                }
                // What the frets leave out: a slash chord's bass, or a simplified shape.
                remember(chord) { ChordShapes.resolve(chord) }?.let { Text(it.description, fontSize = 11.sp) }
            }
        } else {
            val keyboardChord = remember(chord) { KeyboardChords.resolve(chord) }
            if (keyboardChord == null) {
                Text("Sem desenho de teclado para $chord", fontSize = 12.sp)
            } else {
                KeyboardChordPage(keyboardChord)
            }
        }
    }
}

@Composable
internal fun GuitarShapePage(shape: ChordShapes.Shape) {
    val colors = MaterialTheme.colorScheme
    val density = LocalDensity.current
    val drawer = remember(shape, colors, density) {
        with(density) {
            FingerGuideDrawer(
                6, colors.onSurface.toArgb().toLong(), 5, colors.onSurfaceVariant.toArgb().toLong(),
                colors.primary.toArgb().toLong(), colors.onPrimary.toArgb().toLong(), colors.onSurface.toArgb().toLong(),
                fingerGuideOf(shape.frets), shape,
                26.dp.toPx(), 18.dp.toPx(), 18.dp.toPx(), 19.dp.toPx(), 1.2.dp.toPx(), 1.2.dp.toPx(), 4.dp.toPx(),
                6.5.dp.toPx(), 8.dp.toPx(), 10.sp.toPx()
            )
        }
    }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("${shape.displayChord} • ${shape.variantLabel}", fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Canvas(Modifier.size(130.dp, 118.dp), onDraw = drawer)
    }
}

/**
 * Fingers from the frets (low E first; -1 muted, 0 open). More than four pressed notes need the
 * index finger laid across the lowest fret, from the first to the last string it holds, when no
 * open or muted string lies between them; the other notes take the next fingers by fret, then
 * string.
 */
internal fun fingerGuideOf(frets: IntArray): FingerGuide {
    val fingers = IntArray(frets.size)
    val lowest = frets.filter { it > 0 }.minOrNull() ?: return FingerGuide(fingers)
    val first = frets.indexOfFirst { it == lowest }
    val last = frets.indexOfLast { it == lowest }
    val barre = frets.count { it > 0 } > 4 && last > first && (first..last).all { frets[it] >= lowest }
    var next = 1
    if (barre) {
        (first..last).filter { frets[it] == lowest }.forEach { fingers[it] = 1 }
        next = 2
    }
    frets.indices.filter { frets[it] > 0 && fingers[it] == 0 }.sortedBy { frets[it] }
        .forEach { fingers[it] = next.coerceAtMost(4); next++ }
    return if (barre) FingerGuide(fingers, lowest, first, last) else FingerGuide(fingers)
}

/**
 * Draws a chord box: stringCount vertical strings and fretCount fret rows below a nut (or the base
 * fret number when the shape sits higher), the barre, a numbered dot per finger, and x / o above
 * muted and open strings. Sizes: left and top margins, string and fret gaps, string, fret and nut
 * widths, dot radius, mark size and text size.
 */
internal fun drawFingerGuide(
    stringCount: Int,
    stringColor: Long,
    fretCount: Int,
    fretColor: Long,
    dotColor: Long,
    fingerTextColor: Long,
    markColor: Long,
    guide: FingerGuide,
    shape: ChordShapes.Shape,
    left: Float,
    top: Float,
    stringGap: Float,
    fretGap: Float,
    stringWidth: Float,
    fretWidth: Float,
    nutWidth: Float,
    dotRadius: Float,
    markSize: Float,
    textSize: Float,
    drawScope: DrawScope,
) = with(drawScope) {
    val baseFret = shape.baseFret
    val right = left + stringGap * (stringCount - 1)
    fun stringX(string: Int) = left + stringGap * string
    // Middle of the row of a fret, counted from the base fret.
    fun fretY(fret: Int) = top + fretGap * (fret - baseFret + 0.5f)
    val paint = Paint().apply { isAntiAlias = true; this.textSize = textSize; textAlign = Paint.Align.CENTER }
    fun text(value: String, x: Float, y: Float, color: Long, align: Paint.Align = Paint.Align.CENTER) {
        paint.color = color.toInt()
        paint.textAlign = align
        drawContext.canvas.nativeCanvas.drawText(value, x, y + textSize / 3f, paint)
    }

    for (row in 0..fretCount) {
        val width = if (row == 0 && baseFret == 1) nutWidth else fretWidth
        drawLine(Color(fretColor), Offset(left, top + fretGap * row), Offset(right, top + fretGap * row), width)
    }
    for (string in 0 until stringCount) {
        drawLine(Color(stringColor), Offset(stringX(string), top), Offset(stringX(string), top + fretGap * fretCount), stringWidth)
    }
    if (baseFret > 1) text("$baseFret", left - dotRadius - 2f, fretY(baseFret), markColor, Paint.Align.RIGHT)
    guide.barreFret?.let { fret ->
        drawLine(
            Color(dotColor), Offset(stringX(guide.barreFirstString), fretY(fret)), Offset(stringX(guide.barreLastString), fretY(fret)),
            dotRadius * 1.6f, StrokeCap.Round
        )
    }
    shape.frets.take(stringCount).forEachIndexed { string, fret ->
        val x = stringX(string)
        val markY = top - markSize
        val half = markSize / 2f
        when {
            fret < 0 -> {
                drawLine(Color(markColor), Offset(x - half, markY - half), Offset(x + half, markY + half), stringWidth * 1.5f)
                drawLine(Color(markColor), Offset(x - half, markY + half), Offset(x + half, markY - half), stringWidth * 1.5f)
            }
            fret == 0 -> drawCircle(Color(markColor), half, Offset(x, markY), style = Stroke(stringWidth * 1.5f))
            else -> {
                drawCircle(Color(dotColor), dotRadius, Offset(x, fretY(fret)))
                guide.fingers.getOrNull(string)?.takeIf { it > 0 }?.let { text("$it", x, fretY(fret), fingerTextColor) }
            }
        }
    }
}

/** One octave from C, the chord's pitch classes marked, and its note names below. */
@Composable
private fun KeyboardChordPage(chord: KeyboardChords.KeyboardChord) {
    val marked = MaterialTheme.colorScheme.primary
    Text(chord.requestedChord, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    Canvas(Modifier.size(168.dp, 64.dp)) {
        val whitePcs = intArrayOf(0, 2, 4, 5, 7, 9, 11)
        val keyWidth = size.width / whitePcs.size
        whitePcs.forEachIndexed { i, pc ->
            val topLeft = Offset(i * keyWidth, 0f)
            val keySize = Size(keyWidth, size.height)
            drawRect(if (pc in chord.pitchClasses) marked else Color.White, topLeft, keySize)
            drawRect(Color.Black, topLeft, keySize, style = Stroke(1.dp.toPx()))
        }
        // A black key sits over the line after each white key that has a sharp.
        intArrayOf(0, 1, 3, 4, 5).forEach { i ->
            val pc = whitePcs[i] + 1
            drawRoundRect(
                if (pc in chord.pitchClasses) marked else Color.Black,
                Offset((i + 1) * keyWidth - keyWidth * 0.3f, 0f), Size(keyWidth * 0.6f, size.height * 0.6f),
                CornerRadius(2.dp.toPx())
            )
        }
    }
    Text(chord.noteNames.joinToString(" • "), fontSize = 12.sp)
    chord.bassNote?.let { Text("Baixo: $it", fontSize = 12.sp) }
}
