/*
 * A (Throwable?) -> Unit that, when invoked, ignores the throwable and posts a
 * FinishWithEmptyRunnable on the handler with no delay. Posting it, rather than finishing
 * directly, runs the finish on the handler's thread after anything already queued.
 */
package br.com.lorvaren.data

import android.os.Handler
import android.webkit.WebView

import java.util.LinkedHashMap

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

internal class ErrorFinishHandler(
    private val handler: Handler,
    private val collected: LinkedHashMap<String, SearchResult>,
    private val finished: Ref.BooleanRef,
    private val scope: CoroutineScope,
    private val continuation: CancellableContinuation<List<SearchResult>>,
    private val provider: CifraClubSearchProvider,
    private val query: String,
    private val limit: Int,
    private val webView: WebView,
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        handler.postDelayed(
            FinishWithEmptyRunnable(
                collected,
                finished,
                handler,
                scope,
                continuation,
                provider,
                query,
                limit,
                webView,
            ),
            0L,
        )
    }
}
