/*
 * Animates the dismiss swipe offset back to zero over 180 ms; the detector launches it when a drag
 * ends short of its dismiss threshold.
 */
package com.drateto.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal class SwipeBelowThresholdReset(
    private val dismissSwipeOffsetPx: Animatable<Float, AnimationVector1D>
) {
    suspend operator fun invoke() {
        dismissSwipeOffsetPx.animateTo(0f, tween(durationMillis = 180))
    }
}
