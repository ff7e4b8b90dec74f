/*
 * Adapts MainViewModel.setAutoScrollSpeedIndex into a one-argument function object; the wrapper
 * forwards the index without any range check.
 */
package br.com.lorvaren.ui

import kotlin.jvm.functions.Function1

private class SetAutoScrollSpeedIndexMainRef(private val viewModel: MainViewModel) : Function1<Int, Unit> {
    override fun invoke(index: Int) {
        viewModel.setAutoScrollSpeedIndex(index)
    }
}
