/*
 * Stores each minimized width on the service, and repaints at once without animation, only while
 * the ball is minimized.
 */
package com.drateto.chat

import kotlinx.coroutines.flow.FlowCollector

class MinimizedWidthCollector(private val service: FloatingBallService) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        service.minimizedWidthDp = value
        if (service.isMinimized) service.applyMinimizedAppearance(animated = false)
    }
}
