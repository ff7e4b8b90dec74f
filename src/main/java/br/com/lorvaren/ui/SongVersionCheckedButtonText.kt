/*
 * Renders the label for a selected song-version button as a check mark before the version's label,
 * at 12 sp.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import br.com.lorvaren.data.CifraVersion

class SongVersionCheckedButtonText(
    private val version: CifraVersion
) {
    @Composable
    operator fun RowScope.invoke() {
        Text("✓ ${version.label}", fontSize = 12.sp)
    }
}
