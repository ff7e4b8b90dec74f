/*
 * Adapts MainViewModel.setMaxListeningSeconds into a one-argument function object; the wrapper
 * forwards the seconds without any validation.
 */
package br.com.lorvaren.ui

import kotlin.jvm.functions.Function1

private class SetMaxListeningSecondsMainRef(private val viewModel: MainViewModel) : Function1<Int, Unit> {
    override fun invoke(seconds: Int) {
        viewModel.setMaxListeningSeconds(seconds)
    }
}
