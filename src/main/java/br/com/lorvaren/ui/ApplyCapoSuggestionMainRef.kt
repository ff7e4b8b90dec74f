/*
 * Adapts MainViewModel.applyCapoSuggestion into a two-argument function object, passing the capo
 * and target key through unchanged.
 */
package br.com.lorvaren.ui

import kotlin.jvm.functions.Function2

private class ApplyCapoSuggestionMainRef(private val viewModel: MainViewModel) :
    Function2<Int, String, Unit> {
    override fun invoke(capo: Int, targetKey: String) {
        viewModel.applyCapoSuggestion(capo, targetKey)
    }
}
