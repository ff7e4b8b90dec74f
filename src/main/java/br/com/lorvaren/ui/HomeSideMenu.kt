package br.com.lorvaren.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The home side menu, drawn above everything else. While visible it dims the screen beneath, and
 * a tap on the dimmed part closes it; when not visible it draws nothing.
 */
@Composable
fun HomeSideMenu(
    visible: Boolean,
    darkTheme: Boolean,
    colorTheme: AppColorTheme,
    onToggleTheme: () -> Unit,
    onColorTheme: (AppColorTheme) -> Unit,
    onLibrary: () -> Unit,
    onVoice: () -> Unit,
    onTuner: () -> Unit,
    onChords: () -> Unit,
    onSettings: () -> Unit,
    onClose: () -> Unit
) {
    if (!visible) return

    Box(Modifier.fillMaxSize()) {
        // The scrim takes every tap outside the panel, so the screen beneath gets none.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.4f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClose
                )
        )
        // The panel is the scrim's later sibling, so taps on it never reach the scrim.
        Surface(
            modifier = Modifier
                .fillMaxHeight()
                .width(280.dp),
            shape = RoundedCornerShape(topEnd = 18.dp, bottomEnd = 18.dp),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 8.dp
        ) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
            ) {
                Row {
                    Text("SOLA Captor", modifier = Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                    TextButton(onClick = onClose) { Text("✕") }
                }
                Spacer(Modifier.height(10.dp))
                MenuEntry("Biblioteca", onLibrary)
                MenuEntry("Voz", onVoice)
                MenuEntry("Afinador", onTuner)
                MenuEntry("Acordes", onChords)
                MenuEntry("Configurações", onSettings)

                HorizontalDivider(Modifier.padding(vertical = 10.dp))
                MenuEntry(if (darkTheme) "☀ Tema claro" else "☾ Tema escuro", onToggleTheme)

                Spacer(Modifier.height(8.dp))
                Text(
                    "Cor do tema",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(6.dp))
                // Two choices per row. The current theme is a filled button with a check mark and an
                // empty click, as in the library tabs.
                AppColorTheme.entries.chunked(2).forEach { row ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        row.forEach { theme ->
                            if (theme == colorTheme) {
                                Button(onClick = {}, modifier = Modifier.weight(1f)) {
                                    HomeSideMenuCheckedThemeLabel(theme)
                                }
                            } else {
                                OutlinedButton(onClick = { onColorTheme(theme) }, modifier = Modifier.weight(1f)) {
                                    HomeSideMenuThemeLabel(theme)
                                }
                            }
                        }
                        // An odd last row keeps its button at half width.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

@Composable
private fun MenuEntry(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(label, modifier = Modifier.fillMaxWidth(), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
