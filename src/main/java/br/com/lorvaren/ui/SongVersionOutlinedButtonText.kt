/*
 * Renders the label for an unselected song-version button as the version's plain label at 12 sp,
 * with no check mark.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import br.com.lorvaren.data.CifraVersion

class SongVersionOutlinedButtonText(
    private val version: CifraVersion
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(version.label, fontSize = 12.sp)
    }
}
