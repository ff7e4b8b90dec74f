package br.com.lorvaren.ui

class SearchItemsDefault2(
  private val key: Function1<Any?, Any?>,
  private val items: List<Any>,
) : Function1<Int, Any?> {
  /**
   * Throws if index is outside items. The key is computed from the item, not from the index.
   */
  override fun invoke(index: Int) = key(items[index])
}
