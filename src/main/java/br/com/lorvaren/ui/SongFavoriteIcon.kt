/*
 * Draws a song's favorite marker as a text star, filled when favorited and hollow otherwise, in
 * two forms: a row-scoped lambda computed from a set of favorite urls, and a composable taking the
 * selection directly, drawn in the primary color.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.sp

import br.com.lorvaren.data.SearchResult

/**
 * Favorite status is by url membership, so any result whose url is in favoriteUrls shows the
 * filled star.
 */
internal fun songFavoriteIcon(
    favoriteUrls: Set<String>,
    item: SearchResult,
): @Composable RowScope.() -> Unit = {
    Text(if (item.url in favoriteUrls) "★" else "☆", fontSize = 22.sp)
}

/** The same star as songFavoriteIcon, filled when selected; a null description adds none. */
@Composable
internal fun SongFavoriteIcon(
    contentDescription: String?,
    selected: Boolean,
    modifier: Modifier = Modifier,
) {
    Text(
        if (selected) "★" else "☆",
        modifier = if (contentDescription == null) modifier else modifier.semantics { this.contentDescription = contentDescription },
        color = MaterialTheme.colorScheme.primary,
        fontSize = 22.sp
    )
}
