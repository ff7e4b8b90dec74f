/*
 * Adapts MainViewModel.setInstrument into a one-argument function object that forwards the chosen
 * InstrumentMode unchanged.
 */
package br.com.lorvaren.ui

import br.com.lorvaren.music.InstrumentMode
import kotlin.jvm.functions.Function1

private class SetInstrumentMainRef(private val viewModel: MainViewModel) : Function1<InstrumentMode, Unit> {
    override fun invoke(mode: InstrumentMode) {
        viewModel.setInstrument(mode)
    }
}
