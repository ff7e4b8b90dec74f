/*
 * Takes the string delivered to this ValueCallback, parses it into search results, merges them
 * into a shared map and decides whether polling should stop. The counters and flags are Ref
 * holders shared with CheckDomRunnable and the other callbacks, so each round sees what earlier
 * rounds wrote. If it does not stop, it posts a new CheckDomRunnable 650 ms later, which calls
 * checkDom again and so continues the loop. Otherwise it passes the whole state to finish.
 */
package br.com.lorvaren.data

import android.os.Handler
import android.webkit.ValueCallback
import android.webkit.WebView

import java.util.LinkedHashMap

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

internal class CheckDomCallback(
    private val collected: LinkedHashMap<String, SearchResult>,
    private val previousCount: Ref.IntRef,
    private val stableChecks: Ref.IntRef,
    private val limit: Int,
    private val submitted: Ref.BooleanRef,
    private val checks: Ref.IntRef,
    private val handler: Handler,
    private val scope: CoroutineScope,
    private val provider: CifraClubSearchProvider,
    private val query: String,
    private val finished: Ref.BooleanRef,
    private val continuation: CancellableContinuation<List<SearchResult>>,
    private val webView: WebView,
    private val typed: Ref.BooleanRef,
    private val extractScript: String,
    private val typeScript: String,
) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        // putIfAbsent keeps the first result seen for each songKey, so a later duplicate never
        // replaces it or raises the count. The LinkedHashMap keeps results in first-seen order.
        parseJavascriptResult(scope, provider, query, value).forEach { result ->
            collected.putIfAbsent(provider.songKey(result.url), result)
        }
        // A round is stable only when the count has not changed and is above zero. If
        // previousCount starts at 0 and the rounds see 4, 4, 4, 4, stableChecks goes 0, 1, 2, 3.
        // Any growth resets it to zero, and an empty map never counts as stable.
        if (collected.size == previousCount.element && collected.isNotEmpty()) {
            stableChecks.element++
        } else {
            stableChecks.element = 0
        }
        previousCount.element = collected.size
        // Done once the limit is reached, or once results have stayed stable for a while after submitting.
        val canFinish = collected.size >= limit ||
            (submitted.element && checks.element >= 10 && stableChecks.element >= 3 && collected.isNotEmpty())
        // checks is not changed in this file, so this 22 ceiling relies on checkDom raising it.
        // Once the ceiling is hit, this finishes with whatever was collected, even if that is
        // nothing.
        if (canFinish || checks.element >= 22) {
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
        } else {
            // The same map and Ref objects go into the next round, so counts carry over instead of
            // starting again.
            handler.postDelayed(
                CheckDomRunnable(
                    finished,
                    checks,
                    typed,
                    submitted,
                    webView,
                    extractScript,
                    typeScript,
                    collected,
                    previousCount,
                    stableChecks,
                    limit,
                    handler,
                    scope,
                    provider,
                    query,
                    continuation,
                ),
                650L,
            )
        }
    }
}
