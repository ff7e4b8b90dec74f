/*
 * Shows a theme's label as plain 10sp text inside a Row, with no check mark.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.HomeSideMenuThemeLabel(theme: AppColorTheme) {
    Text(theme.label, fontSize = 10.sp)
}
