package com.drateto.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * Five sequential tweens, 250 ms total, swinging ±16 then ±8 before resting at 0.
 */
internal suspend fun shakeVipOffset(vipShakeOffset: Animatable<Float, AnimationVector1D>) {
    // Resets first so an interrupted shake restarts from centre.
    vipShakeOffset.snapTo(0f)
    vipShakeOffset.animateTo(-16f, tween(50))
    vipShakeOffset.animateTo(16f, tween(60))
    vipShakeOffset.animateTo(-8f, tween(50))
    vipShakeOffset.animateTo(8f, tween(50))
    vipShakeOffset.animateTo(0f, tween(40))
}
