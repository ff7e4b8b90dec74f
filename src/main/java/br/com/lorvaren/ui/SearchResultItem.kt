/*
 * Draws one search result as a rounded, slightly translucent, raised card in a lazy list, looked
 * up by index. Tap handling goes to SearchTapGestures, built from the result, the shared
 * options-item state and the view model; the card body comes from SearchResultCardContent.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import br.com.lorvaren.data.SearchResult

class SearchResultItem(
  private val items: List<SearchResult>,
  private val vm: MainViewModel,
  private val optionsItemState: MutableState<SearchResult?>,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    val result = items[index]
    // Remembered per result and view model, so recompositions reuse one handler and a different
    // result gets a fresh one.
    val gestures = remember(result, vm) { SearchTapGestures(result,
        optionsItemState, vm) }
    Card(
      modifier =
        Modifier
          .fillMaxWidth()
          .pointerInput(result.url, gestures),
      shape = RoundedCornerShape(14.dp),
      colors =
        CardDefaults
          .cardColors(
            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.88f)
          ),
      elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) { with(SearchResultCardContent(result)) { Content() } }
  }
}
