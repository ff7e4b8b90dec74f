/*
 * Draws an artist result card's body as a single title line of text.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.lorvaren.data.SearchResult

@Composable
internal fun ColumnScope.ArtistResultCardContent(
    item: SearchResult,
) {
    // A blank or whitespace-only title shows the fallback label instead. Long titles are cut at
    // two lines and end with an ellipsis.
    Text(
        text = item.title.ifBlank { "Cifra" },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
    )
}
