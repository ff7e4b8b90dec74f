/*
 * Renders one search row by index by passing the items, view model and shared selected-result
 * state to SearchResultItem and calling its Content in the lazy item scope.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import br.com.lorvaren.data.SearchResult

private class SearchItemsContent(
  private val items: List<SearchResult>,
  private val vm: MainViewModel,
  private val optionsItemState: MutableState<SearchResult?>,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    with(SearchResultItem(items, vm, optionsItemState)) { Content(index) }
  }
}
