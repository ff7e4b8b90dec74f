/*
 * Forwards a repertoire id to the view model for deletion, as a function value.
 */
package br.com.lorvaren.ui

private class LibraryDeleteRepertoire(
    private val viewModel: LibraryViewModel
) : (Long) -> Unit {
    override fun invoke(repertoireId: Long) {
        viewModel.deleteRepertoire(repertoireId)
    }
}
