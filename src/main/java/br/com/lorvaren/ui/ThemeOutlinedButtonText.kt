/*
 * Renders the label for an unselected color-theme button as the theme's plain label at 10 sp.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class ThemeOutlinedButtonText(
    private val theme: AppColorTheme
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(theme.label, fontSize = 10.sp)
    }
}
