/*
 * Hands each emitted size value straight to the service's floating ball resize method.
 */
package com.drateto.chat

import kotlinx.coroutines.flow.FlowCollector

class FloatingBallSizeCollector(private val service: FloatingBallService) : FlowCollector<Float> {
    override suspend fun emit(value: Float) = service.updateFloatingBallSize(value)
}
