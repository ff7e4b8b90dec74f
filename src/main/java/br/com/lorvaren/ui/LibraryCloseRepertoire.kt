/*
 * Wraps the view model's repertoire closing as a no-argument function value.
 */
package br.com.lorvaren.ui

private class LibraryCloseRepertoire(
    private val viewModel: LibraryViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.closeRepertoire()
    }
}
