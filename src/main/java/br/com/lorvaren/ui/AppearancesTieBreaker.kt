/*
 * Wraps a comparator for tone suggestions and breaks its ties by putting more appearances first.
 */
package br.com.lorvaren.ui

import kotlin.comparisons.compareValues

private class AppearancesTieBreaker(private val primary: Comparator<MainViewModel.ToneSuggestion>) :
    Comparator<MainViewModel.ToneSuggestion> {
    override fun compare(a: MainViewModel.ToneSuggestion, b: MainViewModel.ToneSuggestion): Int {
        val byPrimary = primary.compare(a, b)
        // The arguments are swapped, so 5 appearances sorts ahead of 3.
        return if (byPrimary != 0) byPrimary else compareValues(b.appearances, a.appearances)
    }
}
