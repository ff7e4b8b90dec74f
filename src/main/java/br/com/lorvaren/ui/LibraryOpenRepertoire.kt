/*
 * Function value that hands the chosen Repertoire object to the view model to open it.
 */
package br.com.lorvaren.ui

import br.com.lorvaren.data.Repertoire

private class LibraryOpenRepertoire(
    private val viewModel: LibraryViewModel
) : (Repertoire) -> Unit {
    override fun invoke(repertoire: Repertoire) {
        viewModel.openRepertoire(repertoire)
    }
}
