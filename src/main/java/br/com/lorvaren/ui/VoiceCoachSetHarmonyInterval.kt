/*
 * Function value that passes the chosen harmony interval on to the view model.
 */
package br.com.lorvaren.ui

private class VoiceCoachSetHarmonyInterval(
    private val viewModel: VoiceCoachViewModel
) : (VoiceCoachViewModel.HarmonyInterval) -> Unit {
    override fun invoke(value: VoiceCoachViewModel.HarmonyInterval) {
        viewModel.setHarmonyInterval(value)
    }
}
