/*
 * Shows a confidence mode's label as plain 10sp text inside a Row, without the check mark
 * ListeningPanelCheckedModeLabel adds.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import br.com.lorvaren.audio.AudioKeyDetector

@Composable
internal fun RowScope.ListeningPanelModeLabel(mode: AudioKeyDetector.ConfidenceMode) {
    Text(mode.label, fontSize = 10.sp)
}
