package com.drateto.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** VIP shake feedback: swings the offset left and right, then back to rest. */
suspend fun vipShakeAndSnackbar(vipShakeOffset: Animatable<Float, AnimationVector1D>) {
    // Snap to rest first so a shake starting mid-swing still begins from zero.
    vipShakeOffset.snapTo(0f)
    // Swings halve from 16 to 8, over 250 ms in total.
    vipShakeOffset.animateTo(-16f, animationSpec = tween(50))
    vipShakeOffset.animateTo(16f, animationSpec = tween(60))
    vipShakeOffset.animateTo(-8f, animationSpec = tween(50))
    vipShakeOffset.animateTo(8f, animationSpec = tween(50))
    vipShakeOffset.animateTo(0f, animationSpec = tween(40))
}
