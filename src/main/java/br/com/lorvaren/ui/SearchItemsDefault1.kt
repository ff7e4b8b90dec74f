package br.com.lorvaren.ui

object SearchItemsDefault1 : Function1<Any?, Nothing?> {
  /**
   * Returns null for every input.
   */
  override operator fun invoke(it: Any?): Nothing? {
    return null
  }
}
