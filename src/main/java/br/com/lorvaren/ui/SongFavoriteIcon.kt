package br.com.lorvaren.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import br.com.lorvaren.data.SearchResult

internal fun songFavoriteIcon(
    favoriteUrls: Set<String>,
    item: SearchResult,
): @Composable RowScope.() -> Unit = {
    Text(if (item.url in favoriteUrls) "★" else "☆", fontSize = 22.sp)
}
