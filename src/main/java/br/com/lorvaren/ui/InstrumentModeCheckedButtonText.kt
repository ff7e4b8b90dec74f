/*
 * Renders the label for the selected instrument button: a checked guitar label for GUITAR and a
 * checked keyboard label for any other mode.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import br.com.lorvaren.music.InstrumentMode

class InstrumentModeCheckedButtonText(
    private val mode: InstrumentMode
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (mode == InstrumentMode.GUITAR) "✓ 🎸 Violão" else "✓ 🎹 Teclado")
    }
}
