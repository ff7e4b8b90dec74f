/*
 * Wraps a VoiceCoachViewModel so any caller that takes an Int callback can shift its training
 * target.
 */
package br.com.lorvaren.ui

/**
 * Usable as an (Int) -> Unit; the value goes to shiftTrainingTarget unchanged.
 */
private class VoiceCoachShiftTrainingTarget(
    private val viewModel: VoiceCoachViewModel
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        viewModel.shiftTrainingTarget(value)
    }
}
