/*
 * Wraps the resetting of the session range as a no-argument function value.
 */
package br.com.lorvaren.ui

private class VoiceCoachResetSessionRange(
    private val viewModel: VoiceCoachViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.resetSessionRange()
    }
}
