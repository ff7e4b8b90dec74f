/*
 * Scrolls to the smartStart pixel offset, or to the top when smartStart is null.
 */
package br.com.lorvaren.ui

import androidx.compose.foundation.ScrollState

internal suspend fun scrollToSmartStart(
    cifraScrollState: ScrollState,
    smartStart: Int?,
) {
    cifraScrollState.scrollTo(smartStart ?: 0)
}
