/*
 * Pointer-input block for one result that routes a long press to the shared state and a plain tap
 * to the view model.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import br.com.lorvaren.data.SearchResult

class SearchTapGestures(
  private val item: SearchResult,
  private val optionsItemState: MutableState<SearchResult?>,
  private val vm: MainViewModel,
) : suspend (PointerInputScope) -> Unit {
  override suspend fun invoke(scope: PointerInputScope) {
    // detectTapGestures keeps waiting for gestures, so this call returns only when the
    // pointer-input coroutine is cancelled.
    return scope.detectTapGestures(
      onLongPress = SearchResultLongPress(item, optionsItemState),
      onTap = SearchResultTap(vm, item)
    )
  }
}
