/*
 * Each DOM round starts in checkDom. It counts attempts, types the query on odd attempts until a
 * script reports success, and submits once on attempt 4. It then evaluates the link-collecting
 * script, whose callback decides the next step. finish is the single exit: it tears down the
 * WebView and resumes the search once with the ranked results. parseJavascriptResult turns a
 * script's JSON answer into relevant, deduplicated, ranked results.
 */
package br.com.lorvaren.data

import android.os.Handler
import android.webkit.WebView
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

// Steps of CifraClubSearchProvider's search through the site's own page in a WebView. The web view
// client, runnables and DOM callback that searchWithOfficialUi creates call these with one shared
// state; the scope is the search's own and only rides along.

internal fun finish(
    results: LinkedHashMap<String, SearchResult>,
    finished: Ref.BooleanRef,
    handler: Handler,
    scope: CoroutineScope,
    continuation: CancellableContinuation<List<SearchResult>>,
    provider: CifraClubSearchProvider,
    query: String,
    limit: Int,
    webView: WebView,
    found: List<SearchResult> = results.values.toList(),
) {
    // finished makes finish run once, and every step checks it first, so nothing touches the
    // WebView after teardown.
    if (finished.element) return
    finished.element = true
    // A null token removes every pending runnable and message on the handler, so no scheduled
    // round fires after this.
    handler.removeCallbacksAndMessages(null)
    // Each teardown call sits in its own runCatching, so one failure skips neither the others nor
    // the resume.
    runCatching { webView.stopLoading() }
    runCatching { webView.loadUrl("about:blank") }
    runCatching { webView.destroy() }
    // A cancelled search is not resumed; found defaults to every collected result, ranked and then
    // cut to limit.
    if (continuation.isActive) {
        continuation.resume(provider.rank(query, found).take(limit))
    }
}

internal fun parseJavascriptResult(
    scope: CoroutineScope,
    provider: CifraClubSearchProvider,
    query: String,
    raw: String?,
): List<SearchResult> = with(provider) {
    // A null or undefined script result arrives as the text null.
    if (raw.isNullOrBlank() || raw == "null") return emptyList()
    // evaluateJavascript hands back a JSON-encoded value, so a script returning a string arrives
    // as a quoted literal; wrapping it as an object's value lets JSONObject decode it.
    val payload = runCatching {
        JSONObject("{\"value\":" + raw + "}").getString("value")
    }.getOrDefault("")
    if (payload.isBlank()) return emptyList()

    // A payload that is not a JSON array yields an empty list rather than an exception.
    val array = runCatching { JSONArray(payload) }.getOrNull() ?: return emptyList()
    val parsed = LinkedHashMap<String, SearchResult>()
    for (index in 0 until array.length()) {
        val item = array.optJSONObject(index) ?: continue
        // Entries without a url that normalizes to a song page are dropped.
        val normalized = normalizeSongUrl(item.optString("url")) ?: continue
        val metadata = metadataFromUrl(normalized)
        val anchorText = item.optString("text")
        val contextText = item.optString("context")
        // An entry survives when the url's metadata, the link text or the surrounding text matches
        // the query.
        if (!isRelevant(query, metadata.first, metadata.second) &&
            !containsQuery(query, anchorText) &&
            !containsQuery(query, contextText)
        ) {
            continue
        }
        val display = inferDisplay(metadata.first, metadata.second, anchorText, contextText)
        // putIfAbsent on songKey keeps the first entry for each song, in page order.
        parsed.putIfAbsent(songKey(normalized), SearchResult(display.first, normalized, "Cifra Club", display.second))
    }
    // Ranked but not cut to a limit.
    rank(query, parsed.values.toList())
}

internal fun typeIntoSearch(
    finished: Ref.BooleanRef,
    webView: WebView,
    searchScript: String,
    searchInserted: Ref.BooleanRef,
) {
    if (finished.element) return
    // Once true, the flag stays true even if a later attempt reports false.
    webView.evaluateJavascript(searchScript) { result ->
        searchInserted.element = result == "true" || searchInserted.element
    }
}

internal fun submitSearch(finished: Ref.BooleanRef, submittedSearch: Ref.BooleanRef, webView: WebView) {
    if (finished.element || submittedSearch.element) return
    // Set before the script runs, so the search is submitted at most once.
    submittedSearch.element = true
    // The script finds the search input, then tries the form's requestSubmit, then a Buscar or
    // Pesquisar button, then a synthetic Enter; its answer is ignored.
    webView.evaluateJavascript(
        """
        (function(){
          const inputs = Array.from(document.querySelectorAll('input'));
          const input = inputs.find(i => {
            const p = (i.getAttribute('placeholder') || '').toLowerCase();
            const a = (i.getAttribute('aria-label') || '').toLowerCase();
            return i.type === 'search' || p.includes('quer tocar') || a.includes('pesquisar') || a.includes('buscar');
          });
          if (!input) return false;
          const form = input.closest('form');
          if (form && form.requestSubmit) { form.requestSubmit(); return true; }
          const candidates = Array.from(document.querySelectorAll('button,[role="button"]'));
          const b = candidates.find(x => /^(buscar|pesquisar)$/i.test((x.innerText || x.textContent || '').trim()));
          if (b) { b.click(); return true; }
          input.dispatchEvent(new KeyboardEvent('keydown', {bubbles:true,key:'Enter',code:'Enter'}));
          input.dispatchEvent(new KeyboardEvent('keyup', {bubbles:true,key:'Enter',code:'Enter'}));
          return true;
        })();
        """.trimIndent(),
        null,
    )
}

internal fun checkDom(
    finished: Ref.BooleanRef,
    attempts: Ref.IntRef,
    searchInserted: Ref.BooleanRef,
    submittedSearch: Ref.BooleanRef,
    webView: WebView,
    domScript: String,
    searchScript: String,
    results: LinkedHashMap<String, SearchResult>,
    previousCount: Ref.IntRef,
    stableChecks: Ref.IntRef,
    limit: Int,
    handler: Handler,
    scope: CoroutineScope,
    provider: CifraClubSearchProvider,
    query: String,
    continuation: CancellableContinuation<List<SearchResult>>,
) {
    if (finished.element) return
    attempts.element++
    // Digita a busca em tentativas alternadas até o campo aceitar o texto.
    if (!searchInserted.element && attempts.element % 2 == 1) typeIntoSearch(finished, webView, searchScript, searchInserted)
    if (attempts.element == 4) submitSearch(finished, submittedSearch, webView)
    // The callback collects this round's links and then finishes or posts the next round.
    webView.evaluateJavascript(
        domScript,
        CheckDomCallback(
            results,
            previousCount,
            stableChecks,
            limit,
            submittedSearch,
            attempts,
            handler,
            scope,
            provider,
            query,
            finished,
            continuation,
            webView,
            searchInserted,
            domScript,
            searchScript,
        ),
    )
}
