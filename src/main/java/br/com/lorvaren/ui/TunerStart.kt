/*
 * Wraps the tuner view model's start call as a no-argument function value.
 */
package br.com.lorvaren.ui

private class TunerStart(
    private val viewModel: TunerViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.start()
    }
}
