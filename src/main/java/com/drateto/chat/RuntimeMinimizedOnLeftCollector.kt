/*
 * Always records the emitted side, but moves the shown minimized ball only when runtime
 * minimization is on and the ball is minimized, then repaints it without animation.
 */
package com.drateto.chat

import kotlinx.coroutines.flow.FlowCollector

class RuntimeMinimizedOnLeftCollector(private val service: FloatingBallService) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        service.runtimeMinimizedOnLeft = value
        if (service.runtimeMinimized && service.isMinimized) {
            service.minimizedOnLeft = value
            service.applyMinimizedAppearance(animated = false)
        }
    }
}
