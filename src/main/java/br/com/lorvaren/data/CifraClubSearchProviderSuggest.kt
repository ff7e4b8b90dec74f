/*
 * Queries the suggestion endpoint and unwraps its parenthesized JSON body. It builds one result
 * per distinct song key from usable documents, then ranks them against the query and keeps at most
 * limit.
 */
package br.com.lorvaren.data

import java.net.URLEncoder
import org.json.JSONObject

internal suspend fun CifraClubSearchProvider.suggestResults(query: String, limit: Int): List<SearchResult> {
    // The requested size is clamped to 15..50, so limit 10 asks for 15 and the final take trims
    // the result to 10.
    val url = "https://solr.sscdn.co/cc/m1/?search=2&limit=${limit.coerceIn(15, 50)}&q=" + URLEncoder.encode(query, "UTF-8")
    val body = client.getText(url).trim().removePrefix("(").removeSuffix(")").trim()
    val response = JSONObject(body).optJSONObject("response") ?: return emptyList()
    val docs = response.optJSONArray("docs") ?: return emptyList()
    val out = linkedMapOf<String, SearchResult>()
    for (i in 0 until docs.length()) {
        val doc = docs.optJSONObject(i) ?: continue
        if (doc.optInt("", -1) == 5) continue
        val artistUrl = doc.optString("").trim()
        val songUrl = doc.optString("").trim()
        val title = doc.optString("").trim()
        val preferredArtist = doc.optString("").trim()
        if (artistUrl.isBlank() || songUrl.isBlank() || title.isBlank()) continue
        val normalized = normalizeSongUrl("https://www.cifraclub.com.br/$artistUrl/$songUrl/") ?: continue
        // putIfAbsent keeps the first document seen for each song key.
        out.putIfAbsent(songKey(normalized), SearchResult(title, normalized, "Cifra Club", preferredArtist))
    }
    return rank(query, out.values.toList()).take(limit)
}
