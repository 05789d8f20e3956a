/*
 * Stores each minimized height on the service, and repaints at once without animation, only while
 * the ball is minimized.
 */
package com.drateto.chat

import kotlinx.coroutines.flow.FlowCollector

class MinimizedHeightCollector(private val service: FloatingBallService) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        service.minimizedHeightDp = value
        if (service.isMinimized) service.applyMinimizedAppearance(animated = false)
    }
}
