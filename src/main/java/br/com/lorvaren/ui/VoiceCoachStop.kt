/*
 * Wraps the voice coach view model's stop call as a no-argument function value.
 */
package br.com.lorvaren.ui

private class VoiceCoachStop(
    private val viewModel: VoiceCoachViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.stop()
    }
}
