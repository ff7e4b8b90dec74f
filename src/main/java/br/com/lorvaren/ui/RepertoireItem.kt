/*
 * Renders one repertoire as a full-width clickable card inside a lazy list, picking it by index
 * from the held list. The invoke operator reads the item, wraps it in a Card and fills it with
 * repertoireCardContent, which stacks the bold name over a smaller, muted song-count line.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.lorvaren.data.Repertoire

class RepertoireItem(
    val items: List<Repertoire>,
    val onOpenRepertoire: (Repertoire) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
      val repertoire = items[index]
      // The click lambda captures the repertoire read at composition, so onOpenRepertoire receives
      // exactly the item shown at this index.
      Card(Modifier.fillMaxWidth().clickable(onClick = { onOpenRepertoire(repertoire) })) {
          repertoireCardContent(repertoire)
      }
    }
}

@Composable
internal fun ColumnScope.repertoireCardContent(repertoire: Repertoire) {
    // maxLines = 1 keeps a long name from pushing the count line down; the side padding matches
    // the count line below.
    Text(repertoire.name, Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp), fontWeight = FontWeight.Bold, maxLines = 1)
    Text(
        "${repertoire.songCount} músicas",
        Modifier.padding(start = 12.dp, end = 12.dp, bottom = 10.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp
    )
}
