/*
 * Shows a theme's label after a check mark, in 10sp text inside a Row.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.HomeSideMenuCheckedThemeLabel(theme: AppColorTheme) {
    Text("\u2713 ${theme.label}", fontSize = 10.sp)
}
