/*
 * Adapts MainViewModel.saveOffline into a one-argument function object that forwards the chosen
 * SearchResult unchanged.
 */
package br.com.lorvaren.ui

import br.com.lorvaren.data.SearchResult
import kotlin.jvm.functions.Function1

private class SaveOfflineMainRef(private val viewModel: MainViewModel) : Function1<SearchResult, Unit> {
    override fun invoke(item: SearchResult) {
        viewModel.saveOffline(item)
    }
}
