/*
 * Adapts MainViewModel.setAudioSourceMode into a one-argument function object that takes an
 * AudioKeyDetector.SourceMode and forwards it unchanged.
 */
package br.com.lorvaren.ui

import br.com.lorvaren.audio.AudioKeyDetector
import kotlin.jvm.functions.Function1

private class SetAudioSourceModeMainRef(private val viewModel: MainViewModel) :
    Function1<AudioKeyDetector.SourceMode, Unit> {
    override fun invoke(mode: AudioKeyDetector.SourceMode) {
        viewModel.setAudioSourceMode(mode)
    }
}
