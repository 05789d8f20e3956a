/*
 * Broadcasts content-less change signals to current collectors through one process-wide shared
 * flow, which callers fire with notifyChanged.
 */
package com.drateto.chat

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object ContactDataNotifier {
    /**
     * With no replay, only active collectors see a signal, and late subscribers miss it. Up to 10
     * unconsumed signals buffer, and then the oldest is dropped, so tryEmit never has to suspend.
     */
    private val _updateEvents = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 10,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val updateEvents: SharedFlow<Unit> = _updateEvents.asSharedFlow()

    fun notifyChanged() {
        _updateEvents.tryEmit(Unit)
    }
}
