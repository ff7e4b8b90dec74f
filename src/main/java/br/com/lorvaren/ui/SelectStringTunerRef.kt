/*
 * Adapts TunerViewModel.selectString into a one-argument function object that forwards the chosen
 * GuitarString unchanged, with no checks here.
 */
package br.com.lorvaren.ui

import br.com.lorvaren.audio.GuitarString
import kotlin.jvm.functions.Function1

private class SelectStringTunerRef(private val viewModel: TunerViewModel) : Function1<GuitarString, Unit> {
    override fun invoke(guitarString: GuitarString) {
        viewModel.selectString(guitarString)
    }
}
