/*
 * Copies each emitted vibration flag into the service; no other state changes here.
 */
package com.drateto.chat

import kotlinx.coroutines.flow.FlowCollector

class FloatingBallVibrationCollector(private val service: FloatingBallService) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) { service.isVibrationEnabled = value }
}
