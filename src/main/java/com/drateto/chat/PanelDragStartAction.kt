/*
 * Starts a panel drag by marking dragging and then saving a snapshot of the panel height and the
 * state resolved from that height.
 */
package com.drateto.chat

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope

internal class PanelDragStartAction(
    private val panelHeightPx: Float,
    private val resolveCurrentState: (Float) -> PanelState,
    private val isDraggingPanel: MutableState<Boolean>,
    private val dragStartHeightPx: MutableFloatState,
    private val dragStartState: MutableState<PanelState>
) {
    suspend operator fun invoke(scope: CoroutineScope, offset: Offset) {
        isDraggingPanel.value = true
        dragStartHeightPx.floatValue = panelHeightPx
        // Both values come from the height given to the constructor, so they describe the panel
        // when this action was built, not a live reading.
        dragStartState.value = resolveCurrentState(panelHeightPx)
    }
}
