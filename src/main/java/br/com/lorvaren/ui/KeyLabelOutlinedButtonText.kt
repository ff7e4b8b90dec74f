/*
 * Renders a key label in small text with an optional minor suffix.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

class KeyLabelOutlinedButtonText(
    private val label: String,
    private val manualMinor: MutableState<Boolean>
) {
    @Composable
    fun RowScope.Content() {
        // Reading manualMinor.value here makes the text recompose when that state changes, so
        // label "A" becomes "Am" once it turns true.
        Text(
            text = label + if (manualMinor.value) "m" else "",
            fontSize = 11.sp
        )
    }
}
