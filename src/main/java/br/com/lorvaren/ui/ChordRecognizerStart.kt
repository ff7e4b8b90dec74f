/*
 * Wraps the chord recognizer view model's start call as a no-argument function value.
 */
package br.com.lorvaren.ui

private class ChordRecognizerStart(
    private val viewModel: ChordRecognizerViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.start()
    }
}
