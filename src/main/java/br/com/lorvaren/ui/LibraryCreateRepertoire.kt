/*
 * Passes a repertoire name on to the view model for creation.
 */
package br.com.lorvaren.ui

private class LibraryCreateRepertoire(
    private val viewModel: LibraryViewModel
) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.createRepertoire(name)
    }
}
