/*
 * Forwards an integer to the view model as compare tone A.
 */
package br.com.lorvaren.ui

private class VoiceCoachSetCompareToneA(
    private val viewModel: VoiceCoachViewModel
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        viewModel.setCompareToneA(value)
    }
}
