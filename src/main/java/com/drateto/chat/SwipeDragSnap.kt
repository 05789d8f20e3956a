/*
 * Moves dismissSwipeOffsetPx to the drag total without animation, reading the shared FloatRef when
 * it runs rather than when it is created.
 */
package com.drateto.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlin.jvm.internal.Ref

internal class SwipeDragSnap(
    private val dismissSwipeOffsetPx: Animatable<Float, AnimationVector1D>,
    private val totalHorizontalDrag: Ref.FloatRef
) {
    suspend operator fun invoke() {
        dismissSwipeOffsetPx.snapTo(totalHorizontalDrag.element)
    }
}
