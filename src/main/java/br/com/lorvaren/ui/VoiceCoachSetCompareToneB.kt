/*
 * Forwards an integer to the view model as compare tone B.
 */
package br.com.lorvaren.ui

private class VoiceCoachSetCompareToneB(
    private val viewModel: VoiceCoachViewModel
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        viewModel.setCompareToneB(value)
    }
}
