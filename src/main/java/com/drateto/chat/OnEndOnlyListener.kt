/*
 * Wraps a lambda as an AnimatorListener that runs it only from onAnimationEnd.
 */
package com.drateto.chat

class OnEndOnlyListener(
    private val block: () -> Unit
) : android.animation.Animator.AnimatorListener {
    override fun onAnimationStart(animation: android.animation.Animator) = Unit

    /**
     * Android also calls onAnimationEnd after a cancel, so the block runs then too.
     */
    override fun onAnimationEnd(animation: android.animation.Animator) {
        block()
    }

    override fun onAnimationCancel(animation: android.animation.Animator) = Unit

    override fun onAnimationRepeat(animation: android.animation.Animator) = Unit
}
