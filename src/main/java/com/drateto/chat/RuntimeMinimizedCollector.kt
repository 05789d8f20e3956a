/*
 * Saves the emitted runtime-minimized flag, then has the service recompute its effective display
 * mode.
 */
package com.drateto.chat

import kotlinx.coroutines.flow.FlowCollector

class RuntimeMinimizedCollector(private val service: FloatingBallService) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        service.runtimeMinimized = value
        service.applyEffectiveDisplayMode()
    }
}
