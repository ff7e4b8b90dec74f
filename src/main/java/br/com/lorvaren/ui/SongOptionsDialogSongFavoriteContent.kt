/*
 * Picks the remove or add song-favorite label from a flag that is fixed when the object is built.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class SongOptionsDialogSongFavoriteContent(
    private val songFavorite: Boolean
) {
    @Composable
    fun RowScope.Content() {
        // A changed favorite status needs a new instance, because the flag cannot change after
        // construction.
        Text(if (songFavorite) "★ Remover música dos favoritos" else "☆ Favoritar música")
    }
}
