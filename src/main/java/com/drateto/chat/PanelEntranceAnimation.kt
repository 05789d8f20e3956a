/*
 * Plays the panel's one-time entrance: it records the collapsed height as the panel height, sets
 * the Collapsed state, and slides the panel from a 72dp offset to zero over 260 ms.
 */
package com.drateto.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

internal class PanelEntranceAnimation(
    private val collapsedPanelHeightPx: Float,
    private val entranceOffsetPx: Animatable<Float, AnimationVector1D>,
    private val density: Density,
    private val hasOpenedInitially: MutableState<Boolean>,
    private val panelHeightPxState: MutableFloatState,
    private val panelState: MutableState<PanelState>
) {
    suspend operator fun invoke() {
        // Runs once, as soon as the collapsed height is known.
        if (hasOpenedInitially.value || !(collapsedPanelHeightPx > 0f)) return
        // Set before the first suspension, so any later call returns at the guard.
        hasOpenedInitially.value = true
        panelHeightPxState.floatValue = collapsedPanelHeightPx
        // snapTo jumps without animating, so the slide always starts 72dp away; at density 2.0
        // that is 144 px.
        entranceOffsetPx.snapTo(with(density) { 72.dp.toPx() })
        panelState.value = PanelState.Collapsed
        entranceOffsetPx.animateTo(
            0f,
            tween(durationMillis = 260, easing = FastOutSlowInEasing)
        )
    }
}
