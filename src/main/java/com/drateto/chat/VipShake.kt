/*
 * Plays a shake keyframe sequence on a float Animatable; each step suspends until its tween ends,
 * so the steps run in order.
 */
package com.drateto.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun shakeVipOffset(target: Animatable<Float, AnimationVector1D>) {
    // Snapping to 0 first restarts from rest even if an earlier shake was interrupted.
    target.snapTo(0f)
    // Targets run -16, 16, -8, 8, 0, over 50+60+50+50+40 = 250 ms.
    target.animateTo(-16f, tween(durationMillis = 50))
    target.animateTo(16f, tween(durationMillis = 60))
    target.animateTo(-8f, tween(durationMillis = 50))
    target.animateTo(8f, tween(durationMillis = 50))
    target.animateTo(0f, tween(durationMillis = 40))
}
