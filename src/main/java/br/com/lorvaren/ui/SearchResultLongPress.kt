/*
 * Long-press callback that writes its fixed result into the shared nullable state and ignores
 * where the press landed.
 */
package br.com.lorvaren.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import br.com.lorvaren.data.SearchResult

class SearchResultLongPress(
  private val item: SearchResult,
  private val optionsItemState: MutableState<SearchResult?>,
) : Function1<Offset, Unit> {
  override fun invoke(offset: Offset) {
    // Opens the options menu for this result
    optionsItemState.value = item
  }
}
