/*
 * Adapts MainViewModel.saveLocalEdit into a one-argument function object that forwards the edited
 * text as given.
 */
package br.com.lorvaren.ui

import kotlin.jvm.functions.Function1

private class SaveLocalEditMainRef(private val viewModel: MainViewModel) : Function1<String, Unit> {
    override fun invoke(text: String) {
        viewModel.saveLocalEdit(text)
    }
}
