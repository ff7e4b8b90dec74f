/*
 * Adapts MainViewModel.openVersion into a one-argument function object that forwards the given
 * CifraVersion unchanged.
 */
package br.com.lorvaren.ui

import br.com.lorvaren.data.CifraVersion
import kotlin.jvm.functions.Function1

private class OpenVersionMainRef(private val viewModel: MainViewModel) : Function1<CifraVersion, Unit> {
    override fun invoke(version: CifraVersion) {
        viewModel.openVersion(version)
    }
}
