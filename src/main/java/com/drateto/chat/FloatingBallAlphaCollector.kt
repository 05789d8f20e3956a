/*
 * Records each emitted alpha on the service, then applies it to the ball being shown.
 */
package com.drateto.chat

import kotlinx.coroutines.flow.FlowCollector

class FloatingBallAlphaCollector(private val service: FloatingBallService) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        service.currentBallAlpha = value
        service.updateFloatingBallAlpha(value)
    }
}
