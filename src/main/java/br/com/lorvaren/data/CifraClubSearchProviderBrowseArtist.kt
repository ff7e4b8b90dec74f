/*
 * Lists an artist's songs. It finds the artist slug, fetches the artist page, and then pages
 * through the alphabetical explore listing when that page shows a numeric artist id. Otherwise it
 * parses the artist page itself.
 */
package br.com.lorvaren.data

import java.net.URI

internal suspend fun CifraClubSearchProvider.browseArtistCatalog(sourceSongUrl: String?, artist: String, limit: Int): List<SearchResult> {
    val normalizedSource = sourceSongUrl?.takeIf { CifraClubParser.isAllowedUrl(it) }?.let(CifraClubParser::normalizeUrl)
    // The slug comes from the source URL's first path segment. Failing that, it uses the first
    // suggestion whose normalized artist matches, or else the first suggestion, which repeats the
    // suggest search.
    val artistSlug = normalizedSource?.firstPathSegment()
        ?: (searchWithOfficialSuggest(artist, 30).firstOrNull { normalize(it.artist) == normalize(artist) }
            ?: searchWithOfficialSuggest(artist, 30).firstOrNull())
            ?.url?.firstPathSegment()
            .orEmpty()
    if (artistSlug.isEmpty()) return emptyList()
    val canonicalArtist = if (normalize(artist).contains("harpa") || artistSlug.equals("harpa-crista", true)) "Harpa" else artist.trim().ifBlank { prettySlug(artistSlug) }
    val artistHtml = client.getText("https://www.cifraclub.com.br/$artistSlug/")
    val artistId = Regex("explorar/musicas/\\?artist=(\\d+)", RegexOption.IGNORE_CASE).find(artistHtml)?.groupValues?.getOrNull(1).orEmpty()
    if (artistId.isNotBlank()) {
        val collected = LinkedHashMap<String, SearchResult>()
        // Stops at the limit, on a failed fetch, on an empty page, on a page adding no new keys,
        // or on a page under 50 items.
        for (page in 1..30) {
            if (collected.size >= limit) break
            val url = "https://www.cifraclub.com.br/explorar/musicas/?artist=$artistId&order=alphabetical" + if (page > 1) "&page=$page" else ""
            val html = runCatching { client.getText(url) }.getOrNull() ?: break
            val items = parseArtistCatalogPage(html, artistSlug, canonicalArtist)
            if (items.isEmpty()) break
            val before = collected.size
            items.forEach { collected.putIfAbsent(songKey(it.url), it) }
            if (collected.size == before || items.size < 50) break
        }
        return collected.values.sortedBy { normalize(it.title) }.take(limit)
    }
    return parseArtistCatalogPage(artistHtml, artistSlug, canonicalArtist).take(limit)
}

/**
 * For ".../abc/def/" the path splits into "", "abc", "def", "", which gives "abc".
 */
private fun String.firstPathSegment() = URI(this).path.split('/').firstOrNull { it.isNotBlank() }
