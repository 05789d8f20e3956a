/*
 * Plays a damped horizontal shake on a caller-owned Animatable, suspending until the offset
 * settles.
 */
package com.drateto.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateVipShake(
    vipShakeOffset: Animatable<Float, AnimationVector1D>,
) {
    // Starting from zero keeps each shake the same, whatever value an earlier run left behind.
    vipShakeOffset.snapTo(0f)
    vipShakeOffset.animateTo(-16f, animationSpec = tween(durationMillis = 50))
    vipShakeOffset.animateTo(16f, animationSpec = tween(durationMillis = 60))
    vipShakeOffset.animateTo(-8f, animationSpec = tween(durationMillis = 50))
    vipShakeOffset.animateTo(8f, animationSpec = tween(durationMillis = 50))
    // Peaks shrink from 16 to 8 before settling at 0, about 250 ms in all.
    vipShakeOffset.animateTo(0f, animationSpec = tween(durationMillis = 40))
}
