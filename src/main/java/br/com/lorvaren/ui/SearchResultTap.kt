/*
 * Tap callback that passes its result to vm.open and ignores the tap offset.
 */
package br.com.lorvaren.ui

import androidx.compose.ui.geometry.Offset
import br.com.lorvaren.data.SearchResult

class SearchResultTap(
  private val vm: MainViewModel,
  private val item: SearchResult,
) : Function1<Offset, Unit> {
  override fun invoke(offset: Offset) {
    vm.open(item)
  }
}
