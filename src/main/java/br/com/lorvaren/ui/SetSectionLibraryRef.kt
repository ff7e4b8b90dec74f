/*
 * Adapts LibraryViewModel.setSection into a one-argument function object that forwards the chosen
 * LibrarySection unchanged.
 */
package br.com.lorvaren.ui

import kotlin.jvm.functions.Function1

private class SetSectionLibraryRef(private val viewModel: LibraryViewModel) : Function1<LibrarySection, Unit> {
    override fun invoke(section: LibrarySection) {
        viewModel.setSection(section)
    }
}
