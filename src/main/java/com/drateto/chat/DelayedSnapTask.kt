/*
 * Suspends for 100 ms, then calls snapToEdge followed by applyEffectiveDisplayMode on the service.
 */
package com.drateto.chat

import kotlinx.coroutines.delay

class DelayedSnapTask(
    private val service: FloatingBallService
) {
    suspend fun run() {
        delay(100)
        service.snapToEdge()
        service.applyEffectiveDisplayMode()
    }
}
