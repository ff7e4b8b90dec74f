/*
 * Tests CifraClubSearchProvider's pure helpers and its search through the official page. normalize
 * and rank reduce titles to accent-free lowercase words and order results against the query.
 * normalizeSongUrl reduces a link to its song page or null, and parseJavascriptResult reads the
 * rows a page script returns. searchWithOfficialUi is driven through the main looper by hand.
 */
package br.com.lorvaren.data

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CifraClubSearchProviderTest {
    private val provider = CifraClubSearchProvider(RuntimeEnvironment.getApplication())
    private val site = "https://www.cifraclub.com.br"

    @Test
    fun resultsAreNormalizedRankedAndDeduplicated() {
        // Accents go, the dash and the slash become spaces, runs of spaces collapse and the ends
        // are trimmed.
        assertEquals("sao joao a b", provider.normalize("  São  João — A/B "))
        val luiz = SearchResult("Asa Branca", "$site/luiz-gonzaga/asa-branca/", "", "Luiz Gonzaga")
        val fagner = SearchResult("Asa branca", "$site/fagner/asa-branca/", "", "Fagner")
        val live = SearchResult("Asa Branca (Ao Vivo)", "$site/luiz-gonzaga/asa-branca-ao-vivo/", "", "Luiz Gonzaga")
        val byArtist = SearchResult("Xote", "$site/asa-branca-trio/xote/", "", "Asa Branca Trio")
        val unrelated = SearchResult("Xote das Meninas", "$site/luiz-gonzaga/xote-das-meninas/", "", "Luiz Gonzaga")
        // This is the same song as luiz once case, host and the trailing slash are ignored, so
        // rank drops it.
        val sameSong = SearchResult("Asa Branca", "https://cifraclub.com.br/Luiz-Gonzaga/Asa-Branca", "", "Outro")
        // The query normalises to "asa branca", and unrelated matches neither title nor artist, so
        // it is dropped. The two exact titles lead, with Fagner first although it came last in the
        // input, so ties are not kept in input order. The title containing the query comes next,
        // then the artist match.
        assertEquals(
            listOf(fagner, luiz, live, byArtist),
            provider.rank("ÁSA  BRANCA!", listOf(byArtist, unrelated, live, luiz, sameSong, fagner)),
        )

        assertEquals("$site/luiz-gonzaga/asa-branca/", provider.normalizeSongUrl("//cifraclub.com.br/luiz-gonzaga/asa-branca/simplificada.html"))
        // The lyrics page, the blog path despite its two segments, and another host all give null.
        assertEquals(
            listOf(null, null, null),
            listOf("/luiz-gonzaga/asa-branca/letra/", "$site/blog/asa-branca/", "https://example.com/a/b/").map(provider::normalizeSongUrl),
        )
    }

    @Test
    fun officialPageLinksAreReadFromTheScriptValue() {
        val rows = JSONArray()
            .put(JSONObject(mapOf("url" to "$site/luiz-gonzaga/asa-branca/", "text" to "Asa Branca", "context" to "Asa Branca\nLuiz Gonzaga")))
            .put(JSONObject(mapOf("url" to "$site/luiz-gonzaga/asa-branca/letra/", "text" to "Asa Branca")))
            .put(JSONObject(mapOf("url" to "$site/luiz-gonzaga/xote-das-meninas/", "text" to "Xote das Meninas", "context" to "Em alta")))
        // Unconfined runs a coroutine started in this scope on the calling thread until its first
        // suspension.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // evaluateJavascript hands the script's string back JSON-encoded.
        assertEquals(
            listOf(SearchResult("Asa Branca", "$site/luiz-gonzaga/asa-branca/", "Cifra Club", "Luiz Gonzaga")),
            parseJavascriptResult(scope, provider, "asa branca", JSONObject.quote(rows.toString())),
        )
        // A script that returned nothing gives the JSON literal null, which is read as no results.
        assertEquals(emptyList<SearchResult>(), parseJavascriptResult(scope, provider, "asa branca", "null"))
    }

    @Test
    fun officialPageSearchEndsWithItsTimeoutWhenThePageRunsNoScript() {
        // Robolectric's WebView loads nothing and runs no JavaScript: only the timeout ends the search.
        val looper = shadowOf(Looper.getMainLooper()).apply { idle() }
        val search = CoroutineScope(Dispatchers.IO).async { provider.searchWithOfficialUi("asa branca", 10) }
        val deadline = System.currentTimeMillis() + 5_000
        // Waits, for up to 5 s of real time, until the search has posted work to the main looper.
        while (looper.isIdle && System.currentTimeMillis() < deadline) Thread.sleep(5)
        looper.idle()
        // Runs that work, then moves the looper's clock 18 s on, so delayed work due within that
        // span runs.
        looper.idleFor(Duration.ofSeconds(18))
        // The real-time bound makes a hang fail the test instead of blocking it.
        assertEquals(emptyList<SearchResult>(), runBlocking { withTimeout(5_000) { search.await() } })
    }
}
