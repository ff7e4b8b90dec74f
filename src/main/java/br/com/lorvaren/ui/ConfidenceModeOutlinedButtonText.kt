/*
 * Renders the label for an unselected confidence-mode button as the mode's plain label at 11 sp,
 * with no check mark.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import br.com.lorvaren.audio.AudioKeyDetector

internal class ConfidenceModeOutlinedButtonText(
    private val mode: AudioKeyDetector.ConfidenceMode
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(mode.label, fontSize = 11.sp)
    }
}
