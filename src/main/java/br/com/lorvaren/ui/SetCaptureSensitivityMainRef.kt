/*
 * Adapts MainViewModel.setCaptureSensitivity into a one-argument function object; the wrapper
 * forwards the Double as given, with no clamping.
 */
package br.com.lorvaren.ui

import kotlin.jvm.functions.Function1

private class SetCaptureSensitivityMainRef(private val viewModel: MainViewModel) : Function1<Double, Unit> {
    override fun invoke(value: Double) {
        viewModel.setCaptureSensitivity(value)
    }
}
