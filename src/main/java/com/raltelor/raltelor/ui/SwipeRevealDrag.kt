/*
 * Drags a card left to uncover an action area, clamping offsetX to [-actionWidthPx, 0] and
 * snapping open or closed on release.
 */
package com.raltelor.raltelor.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.swipeRevealDrag(
    offsetX: MutableState<Float>,
    actionWidthPx: Float,
    revealed: MutableState<Boolean>
) {
    detectHorizontalDragGestures(
        onDragEnd = {
            // Snap open once the card has been dragged past 45% of the action width
            val shouldReveal = offsetX.value <= -actionWidthPx * 0.45f
            revealed.value = shouldReveal
            offsetX.value = if (shouldReveal) -actionWidthPx else 0f
        },
        onDragCancel = {
            offsetX.value = if (revealed.value) -actionWidthPx else 0f
        },
        onHorizontalDrag = { change, dragAmount ->
            change.consume()
            offsetX.value = (offsetX.value + dragAmount).coerceIn(-actionWidthPx, 0f)
        }
    )
}
