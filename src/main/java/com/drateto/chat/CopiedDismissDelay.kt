/*
 * Runs the dismiss animation after an 800 ms pause, but only when copiedOptionKey holds a value;
 * with null it returns at once.
 */
package com.drateto.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal class CopiedDismissDelay(
    private val performDismissAnimation: () -> Unit,
    private val copiedOptionKey: MutableState<String?>
) {
    suspend operator fun invoke() {
        if (copiedOptionKey.value != null) {
            delay(800)
            performDismissAnimation()
        }
    }
}
