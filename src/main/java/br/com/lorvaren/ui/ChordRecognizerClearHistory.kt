/*
 * Wraps the view model's history clearing as a no-argument function value.
 */
package br.com.lorvaren.ui

private class ChordRecognizerClearHistory(
    private val viewModel: ChordRecognizerViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearHistory()
    }
}
