/*
 * Adapts TunerViewModel.setMode into a one-argument function object that forwards a
 * TunerViewModel.Mode unchanged.
 */
package br.com.lorvaren.ui

import kotlin.jvm.functions.Function1

private class SetModeTunerRef(private val viewModel: TunerViewModel) : Function1<TunerViewModel.Mode, Unit> {
    override fun invoke(mode: TunerViewModel.Mode) {
        viewModel.setMode(mode)
    }
}
