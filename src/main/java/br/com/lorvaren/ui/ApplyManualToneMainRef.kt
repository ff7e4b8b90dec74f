/*
 * Adapts MainViewModel.applyManualTone into a one-argument function object that forwards the tone
 * string unchanged.
 */
package br.com.lorvaren.ui

import kotlin.jvm.functions.Function1

private class ApplyManualToneMainRef(private val viewModel: MainViewModel) : Function1<String, Unit> {
    override fun invoke(tone: String) {
        viewModel.applyManualTone(tone)
    }
}
