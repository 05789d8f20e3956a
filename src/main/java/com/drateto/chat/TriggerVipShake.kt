/*
 * Plays a shake on the given offset: it snaps to 0, then swings to -16, 16, -8, 8 and back to 0.
 * Each animateTo suspends until it finishes, so the steps run in order and take 250 ms in total.
 */
package com.drateto.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun triggerVipShake(
    vipShakeOffset: Animatable<Float, AnimationVector1D>
) {
    vipShakeOffset.snapTo(0f)
    vipShakeOffset.animateTo(-16f, tween(50))
    vipShakeOffset.animateTo(16f, tween(60))
    vipShakeOffset.animateTo(-8f, tween(50))
    vipShakeOffset.animateTo(8f, tween(50))
    vipShakeOffset.animateTo(0f, tween(40))
}
