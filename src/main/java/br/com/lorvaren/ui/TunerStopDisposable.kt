/*
 * Runs the given stop callback when Compose disposes the effect.
 */
package br.com.lorvaren.ui

import androidx.compose.runtime.DisposableEffectResult

private class TunerStopDisposable(private val onStop: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        onStop()
    }
}
