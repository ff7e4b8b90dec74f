package br.com.lorvaren.ui

import androidx.compose.runtime.MutableState

/**
 * Holds four view models and three MutableState holders, all handed to viewModelsCallback on every
 * invocation.
 */
class ViewModelsCallback(
    val mainViewModel: MainViewModel,
    val voiceCoachViewModel: VoiceCoachViewModel,
    val tunerViewModel: TunerViewModel,
    val chordRecognizerViewModel: ChordRecognizerViewModel,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>
) : () -> Unit {

    override fun invoke() {
        viewModelsCallback(
            mainViewModel, voiceCoachViewModel, tunerViewModel, chordRecognizerViewModel,
            firstState, secondState, thirdState
        )
    }
}
