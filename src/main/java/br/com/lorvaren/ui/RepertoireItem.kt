package br.com.lorvaren.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import br.com.lorvaren.data.Repertoire

class RepertoireItem(
    val items: List<Repertoire>,
    val onOpenRepertoire: (Repertoire) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
      // The item is read once here, so a click reports the repertoire that was at this index when
      // composed.
      val repertoire = items[index]
      Card(Modifier.fillMaxWidth().clickable(onClick = { onOpenRepertoire(repertoire) })) {
          repertoireCardContent(repertoire)
      }
    }
}
