/*
 * Wraps MainViewModel.restoreOriginal as a no-argument function object that returns Unit and holds
 * no other state.
 */
package br.com.lorvaren.ui

import kotlin.jvm.functions.Function0

private class RestoreOriginalMainRef(private val viewModel: MainViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.restoreOriginal()
    }
}
