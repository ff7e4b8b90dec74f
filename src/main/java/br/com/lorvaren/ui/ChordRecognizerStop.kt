/*
 * Wraps the chord recognizer view model's stop call as a no-argument function value.
 */
package br.com.lorvaren.ui

private class ChordRecognizerStop(
    private val viewModel: ChordRecognizerViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.stop()
    }
}
