package br.com.lorvaren.ui

/**
 * Usable as an (Int) -> Unit; the value goes to setTrainingTarget unchanged.
 */
private class VoiceCoachSetTrainingTarget(
    private val viewModel: VoiceCoachViewModel
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        viewModel.setTrainingTarget(value)
    }
}
