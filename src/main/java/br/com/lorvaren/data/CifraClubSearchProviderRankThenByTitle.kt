/*
 * Applies the primary comparator first and, only when it returns zero, breaks ties by title in
 * natural order.
 */
package br.com.lorvaren.data

class CifraClubSearchProviderRankThenByTitle<T>(

    private val primary: Comparator<Pair<SearchResult, T>>,
) : Comparator<Pair<SearchResult, T>> {
    override fun compare(a: Pair<SearchResult, T>, b: Pair<SearchResult, T>): Int {
        val score = primary.compare(a, b)
        return if (score != 0) score else compareValues(a.first.title, b.first.title)
    }
}
