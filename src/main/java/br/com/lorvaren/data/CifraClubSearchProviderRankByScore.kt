/*
 * Orders scored pairs by descending score, so the highest score sorts first.
 */
package br.com.lorvaren.data

class CifraClubSearchProviderRankByScore<T : Comparable<T>> : Comparator<Pair<SearchResult, T>> {

    override fun compare(a: Pair<SearchResult, T>, b: Pair<SearchResult, T>) = compareValues(b.second, a.second)
}
