package br.com.lorvaren.data

import android.os.Handler
import android.webkit.WebView
import android.webkit.WebViewClient

import java.util.LinkedHashMap

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

/**
 * Every polling step shares these Ref holders and the collected map, so checks, flags and counts
 * carry over between callbacks. Each runnable must get the same instances.
 */
class OfficialUiWebViewClient internal constructor(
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
) : WebViewClient() {
    /**
     * Fires on every finished page load, so each load schedules its own typing 350 ms later on the
     * handler, and its DOM checks after that.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        // Give the page a moment to settle before inspecting the DOM.
        handler.postDelayed(
            TypeIntoSearchRunnable(
                handler,
                finished,
                webView,
                typeScript,
                typed,
                checks,
                submitted,
                extractScript,
                collected,
                previousCount,
                stableChecks,
                limit,
                scope,
                provider,
                query,
                continuation,
            ),
            350L,
        )
    }
}
