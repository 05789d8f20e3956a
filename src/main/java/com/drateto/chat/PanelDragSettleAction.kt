/*
 * Finishes a panel drag by passing the release velocity and the state saved at drag start to the
 * settle callback, with its flag set to true.
 */
package com.drateto.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PanelDragSettleAction(
    private val settlePanelDrag: (Float, PanelState, Boolean) -> Unit,
    private val dragStartState: MutableState<PanelState>
) {
    suspend operator fun invoke(scope: CoroutineScope, velocity: Float) {
        settlePanelDrag(velocity, dragStartState.value, true)
    }
}
