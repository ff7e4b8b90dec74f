/*
 * A Runnable that calls finish with the shared state plus an explicit emptyList() as its last
 * argument, without checking the finished flag. ErrorFinishHandler posts it when an error is
 * reported.
 */
package br.com.lorvaren.data

import android.os.Handler
import android.webkit.WebView

import java.util.LinkedHashMap

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

internal class FinishWithEmptyRunnable(
    private val collected: LinkedHashMap<String, SearchResult>,
    private val finished: Ref.BooleanRef,
    private val handler: Handler,
    private val scope: CoroutineScope,
    private val continuation: CancellableContinuation<List<SearchResult>>,
    private val provider: CifraClubSearchProvider,
    private val query: String,
    private val limit: Int,
    private val webView: WebView,
) : Runnable {
    override fun run() {
        // Unlike FinishIfPendingRunnable, nothing here guards against a second finish, so any such
        // guard must come from finish itself.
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
            emptyList(),
        )
    }
}
