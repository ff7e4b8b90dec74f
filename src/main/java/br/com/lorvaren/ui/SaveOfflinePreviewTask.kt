/*
 * Fetches a Cifra preview through the model's pipeline using the search result's URL.
 */
package br.com.lorvaren.ui

import br.com.lorvaren.data.Cifra
import br.com.lorvaren.data.SearchResult

internal class SaveOfflinePreviewTask(private val model: MainViewModel, private val result: SearchResult) {
    fun run(): Cifra = model.pipeline.preview(result.url)
}
