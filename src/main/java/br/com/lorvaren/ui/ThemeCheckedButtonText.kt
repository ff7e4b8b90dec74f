/*
 * Renders the label for a selected color-theme button as a check mark before the theme label at 10
 * sp.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class ThemeCheckedButtonText(
    private val theme: AppColorTheme
) {
    @Composable
    operator fun RowScope.invoke() {
        Text("✓ ${theme.label}", fontSize = 10.sp)
    }
}
