/*
 * Dismisses the panel by animating its height from the current value down to 0 over 280 ms. Each
 * frame is written back to the shared height state. After that, it consumes the stored reply
 * preview for this request and calls onDismiss.
 */
package com.drateto.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope

internal class PerformDismissAnimationAction(
    private val historyRequestId: Long,
    private val onDismiss: () -> Unit,
    private val panelHeightPxState: MutableFloatState
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val collapseAnimation = Animatable(panelHeightPxState.floatValue)
        collapseAnimation.animateTo(
            targetValue = 0f,
            animationSpec = tween(280, easing = FastOutSlowInEasing)
        ) {
            panelHeightPxState.floatValue = value
        }
        // Runs only after animateTo returns normally. A cancelled animation throws, so this step
        // and onDismiss are skipped.
        ReplyPreviewStore.consume(historyRequestId)
        onDismiss()
    }
}
