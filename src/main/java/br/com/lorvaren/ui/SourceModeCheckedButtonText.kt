/*
 * Renders the label for a selected source-mode button as a check mark before the mode's label, at
 * 11 sp.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import br.com.lorvaren.audio.AudioKeyDetector

internal class SourceModeCheckedButtonText(
    private val mode: AudioKeyDetector.SourceMode
) {
    @Composable
    operator fun RowScope.invoke() {
        Text("✓ ${mode.label}", fontSize = 11.sp)
    }
}
