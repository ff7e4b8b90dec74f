/*
 * Adapts MainViewModel.setContentZoom into a one-argument function object; the wrapper forwards
 * the Float scale as given, with no clamping.
 */
package br.com.lorvaren.ui

import kotlin.jvm.functions.Function1

private class SetContentZoomMainRef(private val viewModel: MainViewModel) : Function1<Float, Unit> {
    override fun invoke(scale: Float) {
        viewModel.setContentZoom(scale)
    }
}
