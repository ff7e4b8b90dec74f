/*
 * Only the first two pressed pointers in each event are measured, and the loop returns once no
 * pointer is pressed.
 */
package br.com.lorvaren.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.math.sqrt

// Scales the zoom by the change in distance between the first two pressed pointers until all are released.
internal suspend fun AwaitPointerEventScope.pinchToZoom(contentZoom: MutableState<Float>) {
    var previousDistance: Float? = null
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val pressedChanges = event.changes.filter { it.pressed }
        if (pressedChanges.isEmpty()) break
        if (pressedChanges.size >= 2) {
            val a = pressedChanges[0].position
            val b = pressedChanges[1].position
            val distance = sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y))
            val previous = previousDistance
            // A ratio needs both a previous and a current distance above zero, so the first
            // two-finger frame only records a baseline.
            if (previous != null && previous > 0f && distance > 0f) {
                val rawRatio = distance / previous
                // A frame whose ratio falls outside 0.7 to 1.45 changes nothing, but the distance
                // is still stored as the new baseline.
                if (rawRatio.isFinite() && rawRatio in 0.7f..1.45f) {
                    // Amplifies the pinch. With a raw ratio of 1.2, the result is 1 + 0.2 × 1.35 =
                    // 1.27, so a zoom of 1.0 becomes 1.27, kept within 0.72 to 1.90.
                    val acceleratedRatio = 1f + ((rawRatio - 1f) * 1.35f)
                    contentZoom.value = (contentZoom.value * acceleratedRatio).coerceIn(0.72f, 1.90f)
                    pressedChanges.forEach { it.consume() }
                }
            }
            previousDistance = distance
        } else {
            // Dropping to a single finger clears the baseline, so a later second finger starts
            // fresh without a jump.
            previousDistance = null
        }
    }
}
