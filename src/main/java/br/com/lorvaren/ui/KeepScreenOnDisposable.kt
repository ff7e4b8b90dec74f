/*
 * On dispose, sets the view's keepScreenOn flag back to the value given as old.
 */
package br.com.lorvaren.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(
    private val view: View,
    private val old: Boolean
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = old
    }
}
