/*
 * Function value that passes the selected section on to the view model.
 */
package br.com.lorvaren.ui

private class VoiceCoachSetSection(
    private val viewModel: VoiceCoachViewModel
) : (VoiceCoachViewModel.Section) -> Unit {
    override fun invoke(value: VoiceCoachViewModel.Section) {
        viewModel.setSection(value)
    }
}
