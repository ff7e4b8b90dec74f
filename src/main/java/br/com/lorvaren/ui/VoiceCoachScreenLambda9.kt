package br.com.lorvaren.ui

import androidx.compose.runtime.Composable

/**
 * Holds the state and callbacks so the content can be composed later.
 */
private class VoiceCoachScreenLambda9(
    private val state: VoiceCoachViewModel.UiState,
    private val onBack: () -> Unit,
    private val onWalkThrough: () -> Unit,
    private val onStepPrevious: () -> Unit,
    private val onStepNext: (Int) -> Unit,
    private val onListen: () -> Unit,
    private val onRefuseCapo: (Boolean) -> Unit,
    private val onCapoFret: (Int?) -> Unit,
    private val onChord: (String) -> Unit,
    private val onSaveToCifra: (Boolean) -> Unit,
    private val code: Int,
) {
    @Composable
    operator fun invoke() {
        // Arguments are positional; their order must match voiceCoachScreenContent's parameters,
        // with code last.
        voiceCoachScreenContent(
            state, onBack, onWalkThrough, onStepPrevious, onStepNext, onListen, onRefuseCapo, onCapoFret, onChord, onSaveToCifra, code,
        )
    }
}
