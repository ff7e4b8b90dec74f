/*
 * Shows the label as 10sp text in a RowScope, the same output as ListeningPanelButtonLabel, so
 * restyling one means changing both.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class ListeningPanelOutlinedButtonLabel(
  private val label: String,
) {
  @Composable
  fun RowScope.Content() {
    Text(
      label,
      fontSize = 10.sp
    )
  }
}
