/*
 * Sorts tone suggestions by peak confidence, highest first.
 */
package br.com.lorvaren.ui

import kotlin.comparisons.compareValues

private class PeakConfidenceDescendingComparator : Comparator<MainViewModel.ToneSuggestion> {
    /**
     * The arguments are swapped, so 0.9 orders before 0.4.
     */
    override fun compare(a: MainViewModel.ToneSuggestion, b: MainViewModel.ToneSuggestion): Int =
        compareValues(b.peakConfidence, a.peakConfidence)
}
