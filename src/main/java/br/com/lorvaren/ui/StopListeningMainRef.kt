/*
 * Wraps MainViewModel.stopListening as a no-argument function object that returns Unit.
 */
package br.com.lorvaren.ui

import kotlin.jvm.functions.Function0

private class StopListeningMainRef(private val viewModel: MainViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.stopListening()
    }
}
