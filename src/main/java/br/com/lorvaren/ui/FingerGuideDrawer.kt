package br.com.lorvaren.ui

import androidx.compose.ui.graphics.drawscope.DrawScope

import br.com.lorvaren.music.ChordShapes

// Draw callback that paints a finger guide for the captured chord shape.
class FingerGuideDrawer(
    val firstCount: Int,
    val firstColor: Long,
    val secondCount: Int,
    val secondColor: Long,
    val thirdColor: Long,
    val fourthColor: Long,
    val fifthColor: Long,
    val guide: FingerGuide,
    val shape: ChordShapes.Shape,
    val firstSize: Float,
    val secondSize: Float,
    val thirdSize: Float,
    val fourthSize: Float,
    val fifthSize: Float,
    val sixthSize: Float,
    val seventhSize: Float,
    val eighthSize: Float,
    val ninthSize: Float,
    val tenthSize: Float
) : (DrawScope) -> Unit {

    /**
     * Runs on each draw pass. Colors and sizes are vals, so changing them takes a new drawer.
     */
    override fun invoke(drawScope: DrawScope) {
        // The ten Float sizes and five Long colors share types, so a positional swap compiles
        // silently. drawScope goes last.
        drawFingerGuide(
            firstCount, firstColor, secondCount, secondColor, thirdColor, fourthColor, fifthColor, guide, shape,
            firstSize, secondSize, thirdSize, fourthSize, fifthSize, sixthSize, seventhSize, eighthSize,
            ninthSize, tenthSize, drawScope
        )
    }
}
