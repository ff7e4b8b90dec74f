/*
 * Types the query once and, 650 ms later on the same handler, starts the first DOM round; the
 * class only forwards the search's shared refs.
 */
package br.com.lorvaren.data

import android.os.Handler
import android.webkit.WebView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

class TypeIntoSearchRunnable(

    private val handler: Handler,

    private val finished: Ref.BooleanRef,

    private val webView: WebView,

    private val typeScript: String,

    private val typed: Ref.BooleanRef,

    private val checks: Ref.IntRef,

    private val submitted: Ref.BooleanRef,

    private val extractScript: String,

    private val collected: LinkedHashMap<String, SearchResult>,

    private val previousCount: Ref.IntRef,

    private val stableChecks: Ref.IntRef,

    private val limit: Int,

    private val scope: CoroutineScope,

    private val provider: CifraClubSearchProvider,

    private val query: String,

    private val continuation: CancellableContinuation<List<SearchResult>>,
) : Runnable {
    override fun run() {
        typeIntoSearch(finished, webView, typeScript, typed)
        // checks and typed go in as checkDom's attempts and searchInserted, and typeScript as its
        // search script. The first round is therefore attempt 1 and types again unless typing
        // already reported success.
        handler.postDelayed(Runnable { checkDom(finished, checks, typed, submitted, webView, extractScript, typeScript, collected, previousCount, stableChecks, limit, handler, scope, provider, query, continuation) }, 650L)
    }
}
