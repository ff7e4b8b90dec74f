/*
 * Shows a confidence mode's label after a check mark, in 10sp text inside a Row, for the checked
 * entry.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import br.com.lorvaren.audio.AudioKeyDetector

@Composable
internal fun RowScope.ListeningPanelCheckedModeLabel(mode: AudioKeyDetector.ConfidenceMode) {
    Text("\u2713 ${mode.label}", fontSize = 10.sp)
}
