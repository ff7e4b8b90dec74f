/*
 * Maps an index to contentType(items[index]); an out-of-range index throws.
 */
package br.com.lorvaren.ui

class SearchItemsContentType(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int) = contentType(items[index])
}
