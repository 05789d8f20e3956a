/*
 * Copies each non-null emitted string into the Compose state, so a null emission keeps the last
 * shown value.
 */
package com.drateto.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class FreeRemainingCollector(
    private val freeRemaining: MutableState<String?>
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) {
            freeRemaining.value = value
        }
    }
}
