/*
 * Saves the best suggestion's tone and the instrument name, read from current state when run,
 * under the cifra's source URL.
 */
package br.com.lorvaren.ui

import br.com.lorvaren.data.Cifra

private class UpdateLastToneTask(
    private val model: MainViewModel,
    private val cifra: Cifra,
    private val best: MainViewModel.ToneSuggestion,
) {
    fun run() {
        model.library.updateLastToneAndInstrument(
            cifra.sourceUrl,
            best.tone,
            model.state.value.instrument.name,
        )
    }
}
