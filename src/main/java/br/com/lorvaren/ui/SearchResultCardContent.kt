/*
 * Lays out one search result as a full-width, padded column, with a bold title above an optional
 * artist line in the variant color.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.lorvaren.data.SearchResult

class SearchResultCardContent(
  private val result: SearchResult,
) {
  @Composable
  fun ColumnScope.Content() {
    Column(modifier =
        Modifier
          .fillMaxWidth()
          .padding(horizontal = 12.dp, vertical = 9.dp)
    ) {
      // A blank title falls back to "Cifra", so the heading is never empty; long titles stop at
      // two lines with an ellipsis.
      Text(
        result.title.ifBlank { "Cifra" },
        fontWeight = FontWeight.Bold,
        fontSize = 14.sp,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis
      )
      // A blank artist skips this Text entirely, so title-only cards are shorter instead of
      // keeping an empty line.
      if (result.artist.isNotBlank()) Text(
        result.artist,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
      )
    }
  }
}
