/*
 * Bundles the chord shape, guide, colours (held as Long) and every measurement needed to paint a
 * finger guide, so the painting can be passed as a single draw callback. Each call forwards them
 * unchanged to drawFingerGuide, with the current DrawScope last.
 */
package br.com.lorvaren.ui

import androidx.compose.ui.graphics.drawscope.DrawScope

import br.com.lorvaren.music.ChordShapes

// Draw callback that paints a finger guide for the captured chord shape.
class FingerGuideDrawer(
    val stringCount: Int,
    val stringColor: Long,
    val fretCount: Int,
    val fretColor: Long,
    val dotColor: Long,
    val fingerTextColor: Long,
    val markColor: Long,
    val guide: FingerGuide,
    val shape: ChordShapes.Shape,
    val left: Float,
    val top: Float,
    val stringGap: Float,
    val fretGap: Float,
    val stringWidth: Float,
    val fretWidth: Float,
    val nutWidth: Float,
    val dotRadius: Float,
    val markSize: Float,
    val textSize: Float
) : (DrawScope) -> Unit {

    override fun invoke(drawScope: DrawScope) {
        // The fields are vals, so different measurements or a different shape need a new drawer.
        drawFingerGuide(
            stringCount, stringColor, fretCount, fretColor, dotColor, fingerTextColor, markColor, guide, shape,
            left, top, stringGap, fretGap, stringWidth, fretWidth, nutWidth, dotRadius,
            markSize, textSize, drawScope
        )
    }
}
