/*
 * Renders the selected key-button label as a check mark, the key label and an optional minor
 * suffix at 11 sp.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

class KeyLabelCheckedButtonText(
    private val label: String,
    private val manualMinor: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        // manualMinor is read during composition, so a change to it redraws the text; for example,
        // label "A" with true shows "✓ Am".
        Text(
            text = "✓ $label${if (manualMinor.value) "m" else ""}",
            fontSize = 11.sp
        )
    }
}
