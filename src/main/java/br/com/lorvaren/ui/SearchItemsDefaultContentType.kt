package br.com.lorvaren.ui

object SearchItemsDefaultContentType : Function1<Any?, Nothing?> {
  /**
   * Returns null for every input.
   */
  override operator fun invoke(item: Any?): Nothing? {
    return null
  }
}
