/*
 * Defers one DOM check. When the handler runs it, it forwards all of its shared state to checkDom
 * unchanged. CheckDomCallback posts it with a delay, so each polling round ends by scheduling the
 * next round rather than looping.
 */
package br.com.lorvaren.data

import android.os.Handler
import android.webkit.WebView

import java.util.LinkedHashMap

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

internal class CheckDomRunnable(
    private val finished: Ref.BooleanRef,
    private val checks: Ref.IntRef,
    private val typed: Ref.BooleanRef,
    private val submitted: Ref.BooleanRef,
    private val webView: WebView,
    private val extractScript: String,
    private val typeScript: String,
    private val collected: LinkedHashMap<String, SearchResult>,
    private val previousCount: Ref.IntRef,
    private val stableChecks: Ref.IntRef,
    private val limit: Int,
    private val handler: Handler,
    private val scope: CoroutineScope,
    private val provider: CifraClubSearchProvider,
    private val query: String,
    private val continuation: CancellableContinuation<List<SearchResult>>,
) : Runnable {
    override fun run() {
        // The same Ref holders and map are passed on, so any change checkDom makes to finished,
        // checks, typed or submitted is seen by the callbacks that run later.
        checkDom(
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
        )
    }
}
