/*
 * Forwards each emitted always-show flag to the visibility manager's setting.
 */
package com.drateto.chat

import kotlinx.coroutines.flow.FlowCollector

object AlwaysShowCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = FloatingBallVisibilityManager.setAlwaysShowEnabled(value)
}
