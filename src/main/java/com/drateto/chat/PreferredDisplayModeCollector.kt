/*
 * Saves the emitted display mode string, then has the service recompute its effective mode.
 */
package com.drateto.chat

import kotlinx.coroutines.flow.FlowCollector

class PreferredDisplayModeCollector(private val service: FloatingBallService) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        service.preferredDisplayMode = value
        service.applyEffectiveDisplayMode()
    }
}
