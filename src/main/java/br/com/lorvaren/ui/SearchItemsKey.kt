/*
 * Maps an index to key(items[index]); an out-of-range index throws.
 */
package br.com.lorvaren.ui

class SearchItemsKey(
  private val key: Function1<Any?, Any?>,
  private val items: List<Any>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int) = key(items[index])
}
