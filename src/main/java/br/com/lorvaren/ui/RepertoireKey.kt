/*
 * Turns a key function taking index and repertoire into an index-only lazy-list key lookup.
 */
package br.com.lorvaren.ui

import br.com.lorvaren.data.Repertoire

class RepertoireKey(
    val key: (Int, Repertoire) -> Any,
    val items: List<Repertoire>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
