/*
 * Turns horizontal drags into a swipe-to-dismiss gesture. Each horizontal drag step adds to a
 * running total held in a FloatRef and launches a snap that moves dismissSwipeOffsetPx to that
 * total, so the content follows the finger. When the drag ends, a total beyond 96dp calls
 * onDismiss; otherwise the offset animates back, and a cancel always animates back. The total is
 * reset to zero after each end or cancel, so the next gesture starts from zero.
 */
package com.drateto.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SwipeDragDetector(
    private val density: Density,
    private val onDismiss: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val dismissSwipeOffsetPx: Animatable<Float, AnimationVector1D>
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        val totalHorizontalDrag = Ref.FloatRef()
        scope.detectDragGestures(
            onDragEnd = {
                // A horizontal swipe beyond 96dp dismisses the panel; shorter swipes spring back.
                if (abs(totalHorizontalDrag.element) > with(density) { 96.dp.toPx() }) {
                    onDismiss()
                } else {
                    coroutineScope.launch {
                        SwipeBelowThresholdReset(dismissSwipeOffsetPx)()
                    }
                }
                totalHorizontalDrag.element = 0f
            },
            onDragCancel = {
                totalHorizontalDrag.element = 0f
                coroutineScope.launch {
                    SwipeDragCancelReset(dismissSwipeOffsetPx)()
                }
            },
            onDrag = { change: PointerInputChange, dragAmount: Offset ->
                if (abs(dragAmount.x) > abs(dragAmount.y)) {
                    totalHorizontalDrag.element += dragAmount.x
                    change.consume()
                    coroutineScope.launch {
                        SwipeDragSnap(dismissSwipeOffsetPx, totalHorizontalDrag)()
                    }
                }
            }
        )
    }
}
