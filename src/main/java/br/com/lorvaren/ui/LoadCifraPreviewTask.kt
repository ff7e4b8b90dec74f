package br.com.lorvaren.ui

import br.com.lorvaren.data.Cifra
import br.com.lorvaren.data.SongPreference

/** Abre a prévia de uma cifra (por URL), registra a abertura e traz também as preferências salvas. */
internal class LoadCifraPreviewTask(private val model: MainViewModel, private val url: String) {
    fun run(): Pair<Cifra, SongPreference> {
        val cifra = model.pipeline.preview(url)
        model.library.recordOpened(cifra)
        // Preferences are keyed by the preview's sourceUrl, not by the requested url.
        return cifra to model.library.preferences(cifra.sourceUrl)
    }
}
