/*
 * A Runnable that calls finish with the shared search state, but only if the shared finished flag
 * is still false when the handler runs it. If another path has already set the flag by then, this
 * run does nothing, so a delayed post of it can serve as a fallback.
 */
package br.com.lorvaren.data

import android.os.Handler
import android.webkit.WebView

import java.util.LinkedHashMap

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

internal class FinishIfPendingRunnable(
    private val finished: Ref.BooleanRef,
    private val collected: LinkedHashMap<String, SearchResult>,
    private val handler: Handler,
    private val scope: CoroutineScope,
    private val continuation: CancellableContinuation<List<SearchResult>>,
    private val provider: CifraClubSearchProvider,
    private val query: String,
    private val limit: Int,
    private val webView: WebView,
) : Runnable {
    override fun run() {
        if (!finished.element) {
            finish(
                collected,
                finished,
                handler,
                scope,
                continuation,
                provider,
                query,
                limit,
                webView,
            )
        }
    }
}
