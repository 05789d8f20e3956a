/*
 * Runs the dismiss animation, pausing 800 ms first only after a copy.
 */
package com.drateto.chat

import kotlinx.coroutines.delay

internal suspend fun dismissAfterCopy(copied: Boolean, performDismissAnimation: () -> Unit) {
    if (copied) delay(800)
    performDismissAnimation()
}
